/*
 * Starts a system image picker for a request id issued by XwSystemImagePickerNative and reports
 * the outcome back under that id as success, cancel or fail. onCreate checks the id and launches
 * the photo picker on API 33+ or the document picker otherwise. onActivityResult collects the
 * picked URIs and copies them on a background thread before reporting paths and sizes. The
 * resultCommitted flag is shared by the UI thread, the copy thread and onDestroy, so that once an
 * outcome has been sent, onDestroy does not add an interruption failure.
 */
package uts.sdk.modules.xwSystemImagePicker

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.webkit.MimeTypeMap

import java.io.File
import java.util.UUID

class XwSystemImagePickerActivity : Activity() {
  /**
   * Set before each outcome is reported and read by onActivityResult and onDestroy; volatile
   * because the copy thread writes it.
   */
  @Volatile private var resultCommitted = false
  private var count = 1
  private var requestId = -1L
  private val requestCode = 49074

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    requestId = intent.getLongExtra("xw_request_id", -1L)
    // An id that is no longer current closes the screen without reporting anything.
    if (!XwSystemImagePickerNative.isCurrent(requestId)) {
      finish()
      return
    }
    // A non-null state means the activity was recreated, so the request is failed rather than
    // opening a second picker.
    if (savedInstanceState != null) {
      resultCommitted = true
      XwSystemImagePickerNative.fail(requestId, "图片选择已中断，请重试")
      finish()
      return
    }
    // Clamped to 1..9, so 12 becomes 9 and 0 becomes 1.
    count = intent.getIntExtra("xw_image_count", 1).coerceIn(1, 9)
    launchPicker()
  }

  private fun launchPicker() {
    try {
      val photoIntent = photoPickerIntent(count)
      // A null photo intent falls through to the document picker.
      val launchIntent = photoIntent ?: documentPickerIntent(count)
      @Suppress("DEPRECATION")
      startActivityForResult(launchIntent, requestCode)
    } catch (error: Exception) {
      Log.w("XwSystemImagePicker", "System picker launch failed", error)
      // If the first launch throws, the document picker is tried once more before the request is
      // failed.
      try {
        @Suppress("DEPRECATION")
        startActivityForResult(documentPickerIntent(count), requestCode)
      } catch (fallbackError: Exception) {
        Log.w("XwSystemImagePicker", "Document fallback launch failed", fallbackError)
        resultCommitted = true
        XwSystemImagePickerNative.fail(requestId, "无法打开系统图片选择器")
        finish()
      }
    }
  }

  private fun photoPickerIntent(maxCount: Int): Intent? {
    if (Build.VERSION.SDK_INT < 33) return null
    // Multi-select needs a photo picker limit of at least 2; otherwise the document picker is
    // used.
    if (maxCount > 1 && MediaStore.getPickImagesMaxLimit() < 2) return null
    val intent = Intent(MediaStore.ACTION_PICK_IMAGES).apply {
      type = "image/*"
      if (maxCount > 1) {
        putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, maxCount.coerceAtMost(MediaStore.getPickImagesMaxLimit()))
      }
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
    // Returns null when no app handles the action, which sends launchPicker to the document
    // picker.
    return if (intent.resolveActivity(packageManager) != null) intent else null
  }

  private fun documentPickerIntent(maxCount: Int): Intent {
    return Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
      addCategory(Intent.CATEGORY_OPENABLE)
      type = "image/*"
      if (maxCount > 1) putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
      addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }
  }

  @Deprecated("Deprecated in Java")
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // Ignores other request codes and any result that arrives after an outcome was already sent.
    if (requestCode != this.requestCode || resultCommitted) return

    if (resultCode != RESULT_OK) {
      resultCommitted = true
      XwSystemImagePickerNative.cancel(requestId)
      finish()
      return
    }

    // A linked set keeps pick order and drops a URI that appears in both clipData and data.
    val uris = linkedSetOf<Uri>()
    data?.clipData?.let { clipData ->
      for (index in 0 until clipData.itemCount) {
        clipData.getItemAt(index).uri?.let(uris::add)
      }
    }
    data?.data?.let(uris::add)
    // A successful result with no URIs is reported as a cancel.
    if (uris.isEmpty()) {
      resultCommitted = true
      XwSystemImagePickerNative.cancel(requestId)
      finish()
      return
    }
    // The document picker cannot cap its selection, so the limit is checked here; for example,
    // count 3 with 5 picked fails.
    if (uris.size > count) {
      resultCommitted = true
      XwSystemImagePickerNative.fail(requestId, "最多可选 $count 张图片，请重试")
      finish()
      return
    }

    // Copying runs off the UI thread, and the id is checked before and after each copy so that a
    // superseded request stops early.
    Thread {
      val copied = mutableListOf<File>()
      try {
        var total = 0L
        val sizes = mutableListOf<Int>()
        for (uri in uris) {
          if (!XwSystemImagePickerNative.isCurrent(requestId)) throw IllegalStateException("图片选择已中断")
          val (file, size) = copySelectedImage(this, uri)
          copied.add(file)
          if (!XwSystemImagePickerNative.isCurrent(requestId)) throw IllegalStateException("图片选择已中断")
          total += size
          // The running total is compared with 100 * 1024 * 1024 = 104,857,600; for example,
          // 60,000,000 plus 50,000,000 gives 110,000,000 and fails.
          if (total > 100 * 1024 * 1024) throw IllegalArgumentException("所选图片总大小不能超过 100 MB")
          sizes.add(size)
        }
        resultCommitted = true
        XwSystemImagePickerNative.success(requestId, copied.map(File::getAbsolutePath), sizes)
      } catch (error: Exception) {
        // Files already copied are removed on any failure.
        copied.forEach(File::delete)
        resultCommitted = true
        XwSystemImagePickerNative.fail(requestId, error.message ?: "图片读取失败，请重试")
      } finally {
        // Runs on every path, so the screen closes once the copy thread has reported.
        runOnUiThread { finish() }
      }
    }.start()
  }

  override fun onDestroy() {
    // requestId > 0 skips the -1 default used when no id was passed.
    if (!resultCommitted && requestId > 0) {
      XwSystemImagePickerNative.fail(requestId, "图片选择已中断，请重试")
    }
    super.onDestroy()
  }
}

/**
 * Copies one picked uri into cacheDir/xw_picker as xw_image_<uuid>.<extension>, the extension taken
 * from the uri's MIME type, and returns the file with its byte count. An unreadable or empty uri, or
 * one file alone above the 100 MB the caller allows in total, throws and leaves no partial file.
 */
internal fun copySelectedImage(activity: Activity, uri: Uri): Pair<File, Int> {
  val mime = activity.contentResolver.getType(uri)
  val extension = mime?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) } ?: "jpg"
  val file = File(XwSystemImagePickerNative.cacheRoot(activity.cacheDir), "xw_image_${UUID.randomUUID()}.$extension")
  try {
    val input = try {
      activity.contentResolver.openInputStream(uri)
    } catch (_: Exception) {
      null
    } ?: throw IllegalStateException("无法读取所选图片，请重试")
    var total = 0L
    input.use { source ->
      file.outputStream().use { output ->
        val buffer = ByteArray(8192)
        while (true) {
          val count = source.read(buffer)
          if (count < 0) break
          total += count
          if (total > 100 * 1024 * 1024) throw IllegalArgumentException("所选图片总大小不能超过 100 MB")
          output.write(buffer, 0, count)
        }
      }
    }
    if (total < 1L) throw IllegalStateException("所选图片为空，请重新选择")
    return Pair(file, total.toInt())
  } catch (error: Exception) {
    file.delete()
    throw error
  }
}
