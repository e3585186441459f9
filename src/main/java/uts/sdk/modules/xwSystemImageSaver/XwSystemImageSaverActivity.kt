/*
 * Saves one validated image to shared storage for the request whose id arrives in the launch
 * intent. On Android Q and later, unless the document path is forced, a worker thread inserts a
 * pending MediaStore row, copies the bytes into it and then publishes it. Otherwise the system
 * create-document picker opens, and the copy into the chosen uri runs on a worker thread from
 * onActivityResult. Every path reports exactly one outcome through XwSystemImageSaverNative
 * success, cancel or fail, and sets resultCommitted so that onDestroy does not report an
 * interruption on top of it.
 */
package uts.sdk.modules.xwSystemImageSaver

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import kotlin.concurrent.thread

class XwSystemImageSaverActivity : Activity() {
  /**
   * -1 means no request; onDestroy reports only for ids above zero.
   */
  private var requestId = -1L
  /**
   * Kept from onCreate so that onActivityResult can copy the same stream once the picker returns.
   */
  private var source: ValidatedImage? = null
  /**
   * Volatile because worker threads write it while onActivityResult and onDestroy read it on the
   * main thread.
   */
  @Volatile
  private var resultCommitted = false
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    requestId = intent.getLongExtra(EXTRA_SAVE_REQUEST_ID, -1L)
    // A request that is no longer current finishes silently, with no callback.
    if (!XwSystemImageSaverNative.isCurrent(requestId)) { finish(); return }
    // A recreated instance does not resume the save; it reports the interruption once and
    // finishes.
    if (savedInstanceState != null) {
      resultCommitted = true
      XwSystemImageSaverNative.fail(requestId, "图片保存已中断，请重试")
      finish(); return
    }
    // If the source is missing, the activity finishes without a result, so onDestroy reports the
    // failure, as long as the id is above zero.
    val image = XwSystemImageSaverNative.source(requestId) ?: run { finish(); return }
    source = image
    val forceDocument = intent.getBooleanExtra(EXTRA_FORCE_DOCUMENT, false)
    // Returns with the activity still open; the worker posts finish when it is done.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !forceDocument) { thread { saveToMediaStore(image) }; return }
    try {
      val target = Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
        addCategory(Intent.CATEGORY_OPENABLE)
        type = image.mime
        putExtra(Intent.EXTRA_TITLE, fileName(image))
        addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
      }
      // The deprecated API is used so the picker result comes back to onActivityResult.
      @Suppress("DEPRECATION")
      startActivityForResult(target, REQUEST_CREATE_DOCUMENT)
    } catch (_: Exception) {
      resultCommitted = true
      XwSystemImageSaverNative.fail(requestId, "无法打开系统文件保存界面")
      finish()
    }
  }
  /**
   * The name ends with the extension chosen during validation (png, jpg or webp), with the current
   * epoch milliseconds before it.
   */
  private fun fileName(image: ValidatedImage) = "daixiaowen-invite-${System.currentTimeMillis()}.${image.extension}"
  private fun saveToMediaStore(image: ValidatedImage) {
    var destination: Uri? = null
    try {
      // isCurrent is checked between stages so that a request ended elsewhere abandons work and
      // removes what was written.
      if (!XwSystemImageSaverNative.isCurrent(requestId))
        throw IllegalStateException()
      val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, fileName(image))
        put(MediaStore.Images.Media.MIME_TYPE, image.mime)
        put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/代小问")
        // IS_PENDING 1 keeps the row hidden from other apps until it is cleared at the publish
        // step.
        put(MediaStore.Images.Media.IS_PENDING, 1)
      }
      destination = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        ?: throw IllegalStateException()
      if (!XwSystemImageSaverNative.isCurrent(requestId))
        throw IllegalStateException()
      copyImage(image, destination)
      if (!XwSystemImageSaverNative.isCurrent(requestId))
        throw IllegalStateException()
      val published = ContentValues().apply {
        put(MediaStore.Images.Media.IS_PENDING, 0)
      }
      // If no row was updated, the save counts as failed and the catch deletes the inserted row.
      if (contentResolver.update(destination, published, null, null) < 1)
        throw IllegalStateException()
      if (!XwSystemImageSaverNative.isCurrent(requestId))
        throw IllegalStateException()
      // A val copy of the var destination, captured by the stale-cleanup lambda.
      val savedDestination = destination
      resultCommitted = true
      // The cleanup lambda runs only if the request was already taken, and then it deletes the
      // image that was just published.
      XwSystemImageSaverNative.success(requestId, "gallery") {
        try {
          contentResolver.delete(savedDestination, null, null)
        } catch (_: Exception) {
        }
      }
    } catch (_: Exception) {
      // Removes the partial or unpublished row when any step fails.
      if (destination != null) {
        try {
          contentResolver.delete(destination, null, null)
        } catch (_: Exception) {
        }
      }
      resultCommitted = true
      XwSystemImageSaverNative.fail(requestId, "保存图片失败，请重试")
    } finally {
      // Finish is always posted to the UI thread once the worker has reported an outcome.
      runOnUiThread { finish() }
    }
  }

  @Suppress("DEPRECATION")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Ignores other request codes and any result that arrives after an outcome was already
    // reported.
    if (requestCode != REQUEST_CREATE_DOCUMENT || resultCommitted)
      return
    val destination = data?.data
    // Backing out of the picker, or getting no uri, counts as a cancel rather than a failure.
    if (resultCode != Activity.RESULT_OK || destination == null) {
      resultCommitted = true
      XwSystemImageSaverNative.cancel(requestId)
      finish(); return
    }
    val image = source ?: run {
      resultCommitted = true
      XwSystemImageSaverNative.fail(requestId, "保存位置无效，请重试")
      finish(); return
    }
    // Only content uris are accepted, because the copy and the cleanup go through contentResolver
    // and DocumentsContract.
    if (destination.scheme != "content") {
      resultCommitted = true
      XwSystemImageSaverNative.fail(requestId, "保存位置无效，请重试")
      finish(); return
    }
    // The copy runs off the main thread.
    thread {
      try {
        if (!XwSystemImageSaverNative.isCurrent(requestId))
          throw IllegalStateException()
        copyImage(image, destination)
        if (!XwSystemImageSaverNative.isCurrent(requestId))
          throw IllegalStateException()
        resultCommitted = true
        XwSystemImageSaverNative.success(requestId, "document") {
          try {
            DocumentsContract.deleteDocument(contentResolver, destination)
          } catch (_: Exception) {
          }
        }
      } catch (_: Exception) {
        // The picker has already created the document, so a failed copy deletes it.
        try {
          DocumentsContract.deleteDocument(contentResolver, destination)
        } catch (_: Exception) {
        }
        resultCommitted = true
        XwSystemImageSaverNative.fail(requestId, "保存图片失败，请重试")
      } finally {
        runOnUiThread { finish() }
      }
    }
  }

  /**
   * Last-resort report for any exit that never committed a result.
   */
  override fun onDestroy() {
    if (!resultCommitted && requestId > 0L)
      XwSystemImageSaverNative.fail(requestId, "图片保存已中断，请重试")
    super.onDestroy()
  }
  /**
   * Rewinds the shared stream to 0 and copies it in 8192-byte chunks, keeping a running total.
   * Going past MAX_IMAGE_BYTES (26,214,400) throws after earlier chunks are already written, so
   * callers delete the destination. An empty source throws, and a null output stream throws
   * IllegalStateException.
   */
  private fun copyImage(image: ValidatedImage, destination: Uri) {
    image.stream.channel.position(0L)
    var total = 0L
    contentResolver.openOutputStream(destination, "w")?.use { output ->
      val buffer = ByteArray(8192)
      while (true) {
        val count = image.stream.read(buffer)
        if (count < 0) break
        total += count
        if (total > MAX_IMAGE_BYTES) throw IllegalArgumentException()
        output.write(buffer, 0, count)
      }
      if (total < 1L) throw IllegalArgumentException()
    } ?: throw IllegalStateException()
  }
}
