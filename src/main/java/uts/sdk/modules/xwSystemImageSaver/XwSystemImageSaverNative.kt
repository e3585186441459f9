/*
 * Handles an image-save request on the main thread. It resolves a raw path, accepts only a
 * readable png, jpeg or webp file within the size and pixel limits that sits under the app's cache
 * or files directories, and keeps its open stream. The request is registered in a gate, which
 * hands back an id, and XwSystemImageSaverActivity is launched with that id. The activity reads
 * the stream through source, checks isCurrent between steps and reports back through success,
 * cancel or fail. Each report posts to the main thread, takes the request from the gate, closes
 * the stream and invokes one caller callback.
 */
package uts.sdk.modules.xwSystemImageSaver

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log

import io.dcloud.uts.UTSAndroid

import uts.sdk.modules.xwSystemImagePicker.XwPickerRequestGate

import java.io.File
import java.util.Locale

object XwSystemImageSaverNative {
  private data class Callbacks(val success: (String) -> Unit, val cancel: () -> Unit, val fail: (String) -> Unit)
  private data class Request(val callbacks: Callbacks, val image: ValidatedImage)
  /**
   * Gate updates and caller callbacks all run on the main looper.
   */
  private val main = Handler(Looper.getMainLooper())
  private val gate = XwPickerRequestGate<Request>()

  fun save(activity: Activity, rawPath: String, forceDocumentForDebug: Boolean, success: (String) -> Unit, cancel: () -> Unit, fail: (String) -> Unit) {
    main.post {
      // The log gets the internal reason; the caller gets only a generic message.
      val image = try { validatePrivateImage(activity, rawPath) } catch (error: Exception) {
        Log.w("XwSystemImageSaver", "Source rejected: ${error.message ?: error::class.java.simpleName}")
        fail("只能保存应用生成的有效图片"); return@post
      }
      val id = gate.begin(Request(Callbacks(success, cancel, fail), image))
      // When begin returns null, the new stream is closed and no activity is launched.
      if (id == null) { image.stream.close(); fail("图片正在保存，请稍候"); return@post }
      try {
        // The document path can be forced only in debuggable builds.
        val debug = (activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        activity.startActivity(
          Intent(activity, XwSystemImageSaverActivity::class.java)
            .putExtra(EXTRA_SAVE_REQUEST_ID, id)
            .putExtra(EXTRA_FORCE_DOCUMENT, forceDocumentForDebug && debug)
        )
      } catch (_: Exception) {
        // If the launch fails, the request is taken back, so later reports for this id find
        // nothing.
        gate.take(id)?.let { closeSource(it); it.callbacks.fail("无法打开系统图片保存功能") }
      }
    }
  }

  internal fun source(id: Long) = gate.peek(id)?.image

  fun isCurrent(id: Long) = gate.isCurrent(id)

  /**
   * When the request is already gone, staleCleanup runs instead, so a late save can remove its own
   * output.
   */
  fun success(id: Long, destination: String, staleCleanup: (() -> Unit)? = null) {
    main.post { gate.take(id)?.also { closeSource(it); it.callbacks.success(destination) } ?: staleCleanup?.invoke() }
  }

  fun cancel(id: Long) {
    main.post { gate.take(id)?.also { closeSource(it); it.callbacks.cancel() } }
  }

  fun fail(id: Long, message: String) {
    main.post { gate.take(id)?.also { closeSource(it); it.callbacks.fail(message) } }
  }

  private fun closeSource(request: Request) {
    try {
      request.image.stream.close()
    } catch (_: Exception) {
    }
  }

  private fun validatePrivateImage(activity: Activity, rawPath: String): ValidatedImage {
    // Rejects blank paths and paths longer than 2048 characters.
    if (rawPath.isBlank() || rawPath.length > 2048) throw IllegalArgumentException("invalid-path")
    // Paths that are neither absolute nor file uris are resolved through
    // UTSAndroid.convert2AbsFullPath.
    var path: String? = if (rawPath.startsWith("/") || rawPath.startsWith("file://")) rawPath else UTSAndroid.convert2AbsFullPath(rawPath)
    if (path?.startsWith("file://") == true) path = Uri.parse(path).path
    if (path == null || !path.startsWith('/')) throw IllegalArgumentException("not-absolute")
    // The canonical form resolves ".." and symbolic links before the root check.
    val canonical = File(path).canonicalFile
    val roots = listOf(activity.cacheDir, activity.filesDir).toMutableList().apply {
      addAll(activity.externalCacheDirs.filterNotNull())
      addAll(activity.getExternalFilesDirs(null).filterNotNull())
    }
    // The separator is appended so that a sibling such as cache2 does not match cache, and the
    // root directory itself is excluded.
    val safe = roots.any { root -> canonical.path.startsWith(root.canonicalFile.path + File.separator) }
    if (!safe) throw IllegalArgumentException("outside-private-root")
    // The size must be from 1 to 26,214,400 bytes.
    if (!canonical.isFile || !canonical.canRead() || canonical.length() < 1 || canonical.length() > MAX_IMAGE_BYTES)
      throw IllegalArgumentException("invalid-size-or-readability")
    val stream = java.io.FileInputStream(canonical)
    try {
      val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      // Decodes only the header bounds and MIME type, without allocating pixels.
      BitmapFactory.decodeFileDescriptor(stream.fd, null, options)
      // For example, 8000×7000 is 56,000,000 pixels, which is above 52,428,800 and so is rejected.
      if (options.outWidth < 1 || options.outHeight < 1 || options.outWidth.toLong() * options.outHeight > MAX_IMAGE_PIXELS)
        throw IllegalArgumentException("invalid-image-bounds")
      // Rewinds after the header read so the copy starts at byte 0.
      stream.channel.position(0L)
      return when (options.outMimeType?.lowercase(Locale.ROOT)) {
        "image/png" -> ValidatedImage(stream, "image/png", "png")
        "image/jpeg" -> ValidatedImage(stream, "image/jpeg", "jpg")
        "image/webp" -> ValidatedImage(stream, "image/webp", "webp")
        else -> throw IllegalArgumentException("unsupported-image-type")
      }
    } catch (error: Exception) { stream.close(); throw error }
  }
}
