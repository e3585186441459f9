/*
 * The example: does the loading app's part under Robolectric and runs every pick and save on the
 * images given as -Dimages=/path/a.png,/path/b.jpg (two small ones it draws when none are given),
 * printing each outcome. Run with: mvn -q test -Dtest=ExampleHost -Dimages=/path/a.png,/path/b.jpg
 */
package uts.sdk.modules

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.hardware.camera2.CaptureRequest
import android.net.Uri

import io.dcloud.uts.UTSCallback

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

import uts.sdk.modules.xwSystemImagePicker.SystemImagePickerOptions
import uts.sdk.modules.xwSystemImagePicker.SystemImagePickerOptionsJSONObject
import uts.sdk.modules.xwSystemImagePicker.SystemImagePickerResult
import uts.sdk.modules.xwSystemImagePicker.XwSystemCameraActivity
import uts.sdk.modules.xwSystemImagePicker.XwSystemImagePickerActivity
import uts.sdk.modules.xwSystemImagePicker.chooseSystemImages
import uts.sdk.modules.xwSystemImagePicker.chooseSystemImagesByJs
import uts.sdk.modules.xwSystemImagePicker.deleteSystemImage
import uts.sdk.modules.xwSystemImageSaver.XwSystemImageSaverActivity
import uts.sdk.modules.xwSystemImageSaver.XwSystemImageSaverNative

import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Runs under Robolectric with StillRecorder standing in for the camera capture session, so a
 * shutter press keeps its still request and no image ever comes back.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StillRecorder::class])
class ExampleHost {
  /**
   * Each success, cancel and fail callback below appends here, and show removes the oldest, so
   * every step must produce its outcome before the next show reads one.
   */
  private val outcomes = mutableListOf<Any>()

  /**
   * Picker options with a count of 9: success stores the result object, cancel stores "cancel",
   * and fail stores "fail: " plus the message.
   */
  private fun options(source: String) = SystemImagePickerOptions(9, source,
    { outcomes.add(it) }, { outcomes.add("cancel") }, { outcomes.add("fail: $it") })

  /**
   * The saver's callbacks fill the same list with the same shapes; forceDocument picks the
   * create-document path instead of the gallery.
   */
  private fun save(host: Activity, path: String, forceDocument: Boolean) = XwSystemImageSaverNative.save(host, path, forceDocument,
    { outcomes.add(it) }, { outcomes.add("cancel") }, { outcomes.add("fail: $it") })

  private fun show(label: String): Any {
    // Waits by running the main looper until some callback has fired, and gives up after ten
    // seconds.
    PluginHost.runUntil { outcomes.isNotEmpty() }
    val outcome = outcomes.removeAt(0)
    // Picker results print their paths and sizes; strings and any other outcome print as they are.
    println("$label: " + if (outcome is SystemImagePickerResult) "paths ${outcome.paths} sizes ${outcome.sizes}" else outcome)
    return outcome
  }

  @Test
  fun run() {
    val host = PluginHost.open()
    // Without -Dimages, two 4 by 3 images are drawn into filesDir, one PNG and one JPEG, so the
    // run needs no outside files.
    val images = System.getProperty("images")?.split(",")?.map(::File) ?: listOf(
      PluginHost.writeImage(File(host.filesDir, "a.png")),
      PluginHost.writeImage(File(host.filesDir, "b.jpg"), Bitmap.CompressFormat.JPEG))

    // The album: the system picker's part is to hand back the given files.
    chooseSystemImages(options("album"))
    // The picker screen started by chooseSystemImages is created, then answered with RESULT_OK and
    // one file URI per image in the ClipData.
    PluginHost.answer(PluginHost.startedScreen(host, XwSystemImagePickerActivity::class.java), Activity.RESULT_OK, PluginHost.picked(images))
    // The cast holds only for a success; its paths are reused by the delete step below.
    val picked = show("album") as SystemImagePickerResult

    // The script-object form, its callbacks printing.
    chooseSystemImagesByJs(SystemImagePickerOptionsJSONObject().apply {
      count = 9
      source = "album"
      success = object : UTSCallback() { override fun invoke(vararg args: Any?) = outcomes.add(args[0]!!) }
      cancel = object : UTSCallback() { override fun invoke(vararg args: Any?) = outcomes.add("cancel") }
      fail = object : UTSCallback() { override fun invoke(vararg args: Any?) = outcomes.add("fail: ${args[0]}") }
    })
    // This time only the first image is handed back.
    PluginHost.answer(PluginHost.startedScreen(host, XwSystemImagePickerActivity::class.java), Activity.RESULT_OK, PluginHost.picked(images.take(1)))
    show("album by script object")

    // Delete the first cached image.
    deleteSystemImage(picked.paths[0])
    // Prints true when the copy no longer exists after the delete.
    println("delete: ${picked.paths[0]} gone ${!File(picked.paths[0]).exists()}")

    // The camera, as far as Robolectric's camera shadows go.
    shadowOf(host.application).grantPermissions(Manifest.permission.CAMERA)
    // One back camera whose sensor is turned 90 degrees, with the camera permission already
    // granted, so the screen can open it.
    PluginHost.addBackCamera(host)
    chooseSystemImages(options("camera"))
    val camera = PluginHost.startedScreen(host, XwSystemCameraActivity::class.java)
    // Without a surface from the TextureView the preview never starts, and the shutter would stay
    // disabled.
    PluginHost.showPreview(camera)
    val shutter = PluginHost.button(camera, "拍照")
    PluginHost.runUntil { shutter.isEnabled }
    println("camera: preview running, shutter enabled")
    shutter.performClick()
    // StillRecorder stores the request when the screen calls capture.
    PluginHost.runUntil { StillRecorder.still != null }
    println("camera: still requested, JPEG orientation ${StillRecorder.still!!.get(CaptureRequest.JPEG_ORIENTATION)}; Robolectric delivers no still, so the screen is cancelled")
    // Since no still arrives, the cancel button ends the screen, and the outcome is "cancel".
    PluginHost.button(camera, "取消").performClick()
    show("camera")

    // Save a copy of the first image from the app's cache folder.
    val copy = images[0].copyTo(File(host.cacheDir, "share_${images[0].name}"), overwrite = true)
    save(host, copy.path, false)
    // A gallery save reports its outcome once the saver screen is created, with no answer needed.
    PluginHost.startedScreen(host, XwSystemImageSaverActivity::class.java)
    show("save")
    // Reads the row the gallery save published, which has IS_PENDING = 0.
    println("gallery: ${PluginHost.galleryImage(host.contentResolver).size} bytes written")
    host.applicationInfo.flags = host.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
    val document = Uri.parse("content://documents.example/document/1")
    val written = ByteArrayOutputStream()
    // The resolver hands this stream out for the document URI, so the saved bytes can be counted.
    shadowOf(host.contentResolver).registerOutputStream(document, written)
    save(host, copy.path, true)
    // The create-document screen is answered with the document URI as the place to write.
    PluginHost.answer(PluginHost.startedScreen(host, XwSystemImageSaverActivity::class.java), Activity.RESULT_OK, Intent().setData(document))
    show("save")
    println("document: ${written.size()} bytes written")

    // A harmless mistake.
    chooseSystemImages(options("video"))
    // "video" is no valid source, so a fail outcome arrives with no screen to answer.
    show("video")
  }
}
