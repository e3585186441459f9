/*
 * Coordinates image requests between script callers and the picker and camera activities. choose
 * posts to the main thread, registers the caller's callbacks with the gate to obtain a request id,
 * prunes old cached images and starts the chosen activity with that id. The activities report back
 * through success, cancel or fail, each of which posts to the main thread and takes the callbacks
 * for that id from the gate. Cached images are files prefixed xw_image_ in an xw_picker folder
 * under the cache directory.
 */
package uts.sdk.modules.xwSystemImagePicker

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper

import io.dcloud.uts.UTSAndroid

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

object XwSystemImagePickerNative {
  private data class Callbacks(
    val success: (String) -> Unit,
    val cancel: () -> Unit,
    val fail: (String) -> Unit
  )
  private val main = Handler(Looper.getMainLooper())
  /**
   * Callbacks are stored here and fetched back by request id.
   */
  private val gate = XwPickerRequestGate<Callbacks>()

  fun choose(
    activity: Activity,
    requestedCount: Number,
    source: String,
    success: (String) -> Unit,
    cancel: () -> Unit,
    fail: (String) -> Unit
  ) {
    main.post {
      // The source is checked before registering, so an invalid source never obtains an id.
      if (source != "album" && source != "camera") {
        fail.invoke("图片来源无效")
        return@post
      }
      val requestId = gate.begin(Callbacks(success, cancel, fail))
      // A null id is reported to the caller as a selection already in progress.
      if (requestId == null) {
        fail.invoke("图片选择正在进行，请稍候")
        return@post
      }
      try {
        val root = cacheRoot(activity.cacheDir)
        cleanupOldCached(root)
        val target = if (source == "camera") XwSystemCameraActivity::class.java
          else XwSystemImagePickerActivity::class.java
        activity.startActivity(
          Intent(activity, target)
            .putExtra("xw_image_count", requestedCount.toInt().coerceIn(1, 9))
            .putExtra("xw_request_id", requestId)
        )
      } catch (error: Exception) {
        // If the launch throws, the callbacks are taken back by id and failed.
        gate.take(requestId)?.fail?.invoke("无法打开系统图片选择器，请重试")
      }
    }
  }

  fun isCurrent(requestId: Long): Boolean = gate.isCurrent(requestId)

  fun success(requestId: Long, paths: List<String>, sizes: List<Int>) {
    main.post {
      // If take yields no callbacks, the copied files have no receiver and are deleted.
      val callback = gate.take(requestId) ?: run {
        paths.forEach(::deleteCached)
        return@post
      }
      // The result is a string such as {"paths":["…"],"sizes":[…]}.
      val result = JSONObject()
        .put("paths", JSONArray(paths))
        .put("sizes", JSONArray(sizes))
      callback.success(result.toString())
    }
  }

  fun cancel(requestId: Long) {
    main.post { gate.take(requestId)?.cancel?.invoke() }
  }

  fun fail(requestId: Long, message: String) {
    main.post { gate.take(requestId)?.fail?.invoke(message) }
  }

  fun deleteCached(path: String) {
    val context = UTSAndroid.appContext ?: return
    val root = context.cacheDir?.let(::cacheRoot)?.canonicalFile ?: return
    val target = File(path).canonicalFile
    // Deletes only a direct child of the cache folder whose name starts with xw_image_; canonical
    // paths keep a path such as root/../x from matching.
    if (target.parentFile == root && target.name.startsWith("xw_image_")) target.delete()
  }

  private fun cleanupOldCached(root: File) {
    // 48 hours is 172,800,000 ms.
    val cutoff = System.currentTimeMillis() - 48L * 60L * 60L * 1000L
    root.listFiles()?.forEach { file ->
      if (file.isFile && file.name.startsWith("xw_image_") && file.lastModified() < cutoff) {
        file.delete()
      }
    }
  }

  internal fun cacheRoot(base: File): File {
    val root = File(base, "xw_picker")
    // The folder is created on demand, so it exists before it is listed or written to.
    root.mkdirs()
    return root
  }
}
