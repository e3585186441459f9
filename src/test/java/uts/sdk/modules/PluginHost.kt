/*
 * Plays the loading app's part for the tests and the example under Robolectric: a plain host
 * Activity handed to the stand-in UTSAndroid, the main looper run until an outcome arrives, the
 * answers of the system screens, and small image files.
 */
package uts.sdk.modules

import android.app.Activity
import android.content.ClipData
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Size
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import io.dcloud.uts.UTSAndroid

import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

import java.io.File

/** Keeps the still request that Robolectric's capture session drops; it delivers no image. */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
class StillRecorder : ShadowCameraCaptureSessionImpl() {
  @Implementation
  override fun capture(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
    still = request
    return 1
  }

  companion object {
    @Volatile var still: CaptureRequest? = null
  }
}

object PluginHost {
  fun open(): Activity {
    val host = Robolectric.buildActivity(Activity::class.java).setup().get()
    UTSAndroid.hostActivity = host
    UTSAndroid.appContext = host.applicationContext
    return host
  }

  /** Runs the main looper until done() holds, while the plug-in's worker threads copy. */
  fun runUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000L
    while (!done()) {
      check(System.currentTimeMillis() < deadline) { "no outcome arrived" }
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(5L)
    }
  }

  /** Creates and shows the screen that the host started last, as Android would. */
  fun <T : Activity> startedScreen(host: Activity, type: Class<T>): T {
    shadowOf(Looper.getMainLooper()).idle()
    val intent = shadowOf(host).nextStartedActivity ?: throw IllegalStateException("no screen started")
    return Robolectric.buildActivity(type, intent).setup().get()
  }

  /** Answers the system screen (picker or create-document) that the screen opened for a result. */
  fun answer(screen: Activity, resultCode: Int, data: Intent?): Intent {
    val shadow = shadowOf(screen)
    val request = shadow.nextStartedActivityForResult.intent
    shadow.receiveResult(request, resultCode, data)
    return request
  }

  /** What a system picker hands back for the given files. */
  fun picked(files: List<File>): Intent {
    val uris = files.map { Uri.fromFile(it) }
    val clip = ClipData.newRawUri("images", uris.first())
    uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
    return Intent().apply { clipData = clip }
  }

  /** Gives the camera manager one back camera whose sensor is turned 90 degrees. */
  fun addBackCamera(context: Context) {
    val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
    val shadow = shadowOf(characteristics)
    shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
    shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
    // The map takes internal formats: JPEG output is HAL_PIXEL_FORMAT_BLOB, 0x21.
    shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
      .addOutputSize(0x21, Size(640, 480)).addOutputSize(Size(640, 480)).build())
    shadowOf(context.getSystemService(Context.CAMERA_SERVICE) as CameraManager).addCamera("0", characteristics)
  }

  /** Hands the camera screen's preview a surface, as the window's renderer would. */
  fun showPreview(screen: Activity) {
    val preview = views(screen.window.decorView).filterIsInstance<TextureView>().single()
    val texture = SurfaceTexture(0)
    preview.setSurfaceTexture(texture)
    preview.surfaceTextureListener!!.onSurfaceTextureAvailable(texture, 640, 480)
  }

  fun button(screen: Activity, label: String): Button =
    views(screen.window.decorView).filterIsInstance<Button>().first { it.text == label }

  private fun views(view: View): List<View> =
    listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

  /** The bytes of the published gallery image. */
  fun galleryImage(resolver: ContentResolver): ByteArray {
    val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    val id = resolver.query(images, arrayOf(MediaStore.Images.Media._ID), "${MediaStore.Images.Media.IS_PENDING} = ?", arrayOf("0"), null)!!
      .use { it.moveToFirst(); it.getLong(0) }
    return resolver.openInputStream(ContentUris.withAppendedId(images, id))!!.use { it.readBytes() }
  }

  fun writeImage(file: File, format: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG): File {
    file.parentFile?.mkdirs()
    val bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888)
    file.outputStream().use { bitmap.compress(format, 90, it) }
    return file
  }
}
