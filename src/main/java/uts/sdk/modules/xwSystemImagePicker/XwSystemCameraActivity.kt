/*
 * Runs a camera2 screen that takes one JPEG still, writes it under the cache directory and reports
 * at most one outcome for the request through XwSystemImagePickerNative. onCreate builds the UI
 * and asks for permission. openIfReady waits until permission and the preview texture are both
 * present, then opens the camera on a background handler thread. It configures a session with the
 * preview surface and an ImageReader, starts the repeating preview and enables the shutter.
 * capture sends one still request, and onImageAvailable saves the result and reports success.
 * cancel, fail, onStop and onDestroy cover every other exit, with the settled flag deciding which
 * report wins.
 */
package uts.sdk.modules.xwSystemImagePicker

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.widget.Button
import android.widget.LinearLayout
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

internal class XwSystemCameraActivity : Activity() {
  /**
   * Stays -1 when the extra is missing, and onDestroy only reports for ids above zero.
   */
  private var requestId = -1L
  private var preview: TextureView? = null
  private var shutter: Button? = null
  private var cameraThread: HandlerThread? = null
  private var cameraHandler: Handler? = null
  private var camera: CameraDevice? = null
  private var reader: ImageReader? = null
  private var session: CameraCaptureSession? = null
  private var previewSurface: Surface? = null
  private var sensorOrientation = 0
  private var frontFacing = false
  /**
   * Never reset, so the camera is opened at most once, although both the texture callback and the
   * permission path call openIfReady.
   */
  private var opening = false
  private var permissionReady = false
  /**
   * Volatile because it is set on the UI thread and read in onImageAvailable on the camera thread.
   */
  @Volatile private var capturePending = false
  /**
   * The first compareAndSet among success, cancel and fail wins, across both threads, and later
   * callers only finish the activity.
   */
  private val settled = AtomicBoolean(false)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    requestId = intent.getLongExtra("xw_request_id", -1L)
    // A stale or unknown request exits without reporting anything.
    if (!XwSystemImagePickerNative.isCurrent(requestId)) {
      finish()
      return
    }
    // A recreated activity has no open camera, so the request fails at once; settling first keeps
    // onDestroy from reporting a second failure.
    if (savedInstanceState != null) {
      settled.set(true)
      XwSystemImagePickerNative.fail(requestId, "拍照已中断，请重试")
      finish()
      return
    }

    val root = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setBackgroundColor(Color.BLACK)
    }
    preview = TextureView(this).apply {
      surfaceTextureListener = object : TextureView.SurfaceTextureListener {
        // One of the two triggers for openIfReady; the other is permission becoming ready.
        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) = openIfReady()
        override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) = Unit
        // Returning true lets the TextureView release the SurfaceTexture itself.
        override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean = true
        override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit
      }
    }
    // Zero height with weight 1 makes the preview fill the space above the controls.
    root.addView(preview, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

    val controls = LinearLayout(this).apply {
      gravity = Gravity.CENTER
      setPadding(16, 8, 16, 24)
    }
    controls.addView(Button(this).apply {
      text = "取消"
      setOnClickListener { cancel() }
    }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    shutter = Button(this).apply {
      text = "拍照"
      // Stays disabled until the repeating preview request is running.
      isEnabled = false
      setOnClickListener { capture() }
    }
    controls.addView(shutter, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    root.addView(controls)
    setContentView(root)

    // Below API 23 the permission is granted at install, so no runtime request is made.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
      checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(arrayOf(Manifest.permission.CAMERA), 49075)
    } else {
      permissionReady = true
      openIfReady()
    }
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    if (requestCode != 49075) return
    // An empty result array, as from an interrupted request, gives null here and counts as a
    // denial.
    if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
      permissionReady = true
      openIfReady()
    } else {
      fail("相机权限未授予")
    }
  }

  private fun openIfReady() {
    val textureView = preview ?: return
    // Whichever prerequisite arrives last opens the camera, and calls made after settling do
    // nothing.
    if (!permissionReady || !textureView.isAvailable || opening || settled.get()) return
    opening = true
    try {
      val manager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
      // Prefer a back-facing camera, otherwise take the first one available.
      val cameraId = manager.cameraIdList.firstOrNull { id ->
        manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING) ==
          CameraCharacteristics.LENS_FACING_BACK
      } ?: manager.cameraIdList.firstOrNull() ?: throw IllegalStateException("此设备没有可用相机")
      val cameraCharacteristics = manager.getCameraCharacteristics(cameraId)
      sensorOrientation = cameraCharacteristics.get(
        CameraCharacteristics.SENSOR_ORIENTATION
      ) ?: 0
      frontFacing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING) ==
        CameraCharacteristics.LENS_FACING_FRONT
      val streamConfigurationMap = cameraCharacteristics
        .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        ?: throw IllegalStateException("相机不支持图片输出")
      val photoSize = preferredSize(streamConfigurationMap.getOutputSizes(ImageFormat.JPEG))
      val previewSize = preferredSize(streamConfigurationMap.getOutputSizes(SurfaceTexture::class.java))
      // Every camera, session and image callback runs on this thread, which is why UI changes go
      // through runOnUiThread.
      cameraThread = HandlerThread("XwSystemCamera").also { it.start() }
      cameraHandler = Handler(cameraThread!!.looper)
      val imageReader = ImageReader.newInstance(
        photoSize.width,
        photoSize.height,
        ImageFormat.JPEG,
        2
      )
      reader = imageReader
      imageReader.setOnImageAvailableListener({ source -> onImageAvailable(source) }, cameraHandler)
      val texture = textureView.surfaceTexture ?: throw IllegalStateException("相机预览尚未就绪")
      // Sizes the preview buffer to the chosen supported output size before the Surface is made
      // from it.
      texture.setDefaultBufferSize(previewSize.width, previewSize.height)
      val surface = Surface(texture)
      previewSurface = surface
      manager.openCamera(cameraId, object : CameraDevice.StateCallback() {
        override fun onOpened(device: CameraDevice) {
          // If the request settled while the device was opening, for example by cancel, the device
          // is closed here rather than kept.
          if (settled.get()) {
            device.close()
            return
          }
          camera = device
          // The session holds both surfaces; the preview request targets only the preview surface
          // and the still request only the reader.
          @Suppress("DEPRECATION")
          device.createCaptureSession(listOf(surface, imageReader.surface), object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(sessionValue: CameraCaptureSession) {
              if (settled.get()) {
                sessionValue.close()
                return
              }
              session = sessionValue
              try {
                val request = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                  addTarget(surface)
                }.build()
                sessionValue.setRepeatingRequest(request, null, cameraHandler)
                runOnUiThread { shutter!!.isEnabled = true }
              } catch (_: Exception) {
                fail("无法启动相机预览")
              }
            }

            override fun onConfigureFailed(sessionValue: CameraCaptureSession) = fail("相机预览配置失败")
          }, cameraHandler)
        }

        override fun onDisconnected(device: CameraDevice) {
          // Closing the device releases it; fail then settles the request and finishes the
          // activity.
          device.close()
          fail("相机已断开")
        }

        override fun onError(device: CameraDevice, error: Int) {
          device.close()
          fail("相机启动失败")
        }
      }, cameraHandler)
    } catch (exception: Exception) {
      fail(exception.message ?: "相机启动失败")
    }
  }

  // Largest size within 2048x2048, falling back to the smallest size offered.
  private fun preferredSize(sizes: Array<Size>?): Size {
    // Example: for 4000x3000, 1920x1080 and 640x480, the filter keeps the last two and the larger
    // area, 1920x1080, is picked. Areas are computed as Long so large sizes cannot overflow Int.
    val values = sizes?.toList().orEmpty()
    if (values.isEmpty()) throw IllegalStateException("相机没有可用图片尺寸")
    return values
      .filter { it.width <= 2048 && it.height <= 2048 }
      .maxByOrNull { it.width.toLong() * it.height }
      ?: values.minByOrNull { it.width.toLong() * it.height }!!
  }

  private fun capture() {
    val targetCamera = camera ?: return
    val targetSession = session ?: return
    val targetReader = reader ?: return
    // Allows one capture at a time; the shutter is not re-enabled, because every failure path
    // finishes the activity.
    if (capturePending || settled.get()) return
    capturePending = true
    shutter?.isEnabled = false
    try {
      @Suppress("DEPRECATION")
      val rotation = displayRotationDegrees(windowManager.defaultDisplay.rotation)
      val request = targetCamera.createCaptureRequest(
        CameraDevice.TEMPLATE_STILL_CAPTURE
      ).apply {
        addTarget(targetReader.surface)
        set(
          CaptureRequest.JPEG_ORIENTATION,
          cameraJpegOrientation(sensorOrientation, rotation, frontFacing)
        )
      }.build()
      // Only failure is handled here; a successful shot arrives through the ImageReader listener.
      targetSession.capture(request, object : CameraCaptureSession.CaptureCallback() {
        override fun onCaptureFailed(
          captureSession: CameraCaptureSession,
          captureRequest: CaptureRequest,
          failure: CaptureFailure
        ) = fail("拍照失败，请重试")
      }, cameraHandler)
    } catch (_: Exception) {
      fail("拍照失败，请重试")
    }
  }

  private fun onImageAvailable(source: ImageReader) {
    // A null image returns straight away; every other path closes the image in the finally block.
    val image = source.acquireLatestImage() ?: return
    try {
      // Frames that arrive with no capture pending, or after settling, are dropped.
      if (!capturePending || settled.get()) return
      // A JPEG image carries all its bytes in a single plane.
      val buffer = image.planes[0].buffer
      val bytes = ByteArray(buffer.remaining())
      buffer.get(bytes)
      // Reject empty images and anything above 50 MiB.
      if (bytes.isEmpty() || bytes.size > 52_428_800L) throw IllegalStateException("相机图片大小无效")
      // A random UUID name keeps separate captures from overwriting each other, and mkdirs creates
      // the subfolder on first use.
      val file = File(File(cacheDir, "xw_picker"), "xw_image_${UUID.randomUUID()}.jpg").apply {
        parentFile?.mkdirs()
      }
      try {
        file.outputStream().use { it.write(bytes) }
        // The file is written before the request is claimed; if another outcome won in the
        // meantime, the file is deleted so none is left behind.
        if (settled.compareAndSet(false, true)) {
          XwSystemImagePickerNative.success(
            requestId,
            listOf(file.absolutePath),
            listOf(bytes.size)
          )
          runOnUiThread { finish() }
        } else {
          file.delete()
        }
      } catch (exception: Exception) {
        // A failed write removes the partial file, and the rethrow lets the outer catch report the
        // failure.
        file.delete()
        throw exception
      }
    } catch (exception: Exception) {
      fail(exception.message ?: "无法保存拍摄图片")
    } finally {
      image.close()
    }
  }

  private fun cancel() {
    if (settled.compareAndSet(false, true)) {
      XwSystemImagePickerNative.cancel(requestId)
    }
    // Runs on the UI thread from the button or back press, so finish is called directly.
    finish()
  }

  private fun fail(message: String) {
    if (settled.compareAndSet(false, true)) {
      XwSystemImagePickerNative.fail(requestId, message)
    }
    // May run on the camera thread, so finish is posted to the UI thread; it finishes even when
    // the request was already settled.
    runOnUiThread { finish() }
  }

  @Deprecated("Deprecated Android system API")
  override fun onBackPressed() = cancel()

  override fun onStop() {
    super.onStop()
    // Leaving the screen before the request is settled fails it, unless permission is still
    // pending or the activity is already finishing.
    if (permissionReady && !isFinishing && !settled.get()) fail("拍照已中断，请重试")
  }

  override fun onDestroy() {
    // A final report for any request still unsettled when the activity is destroyed.
    if (requestId > 0L && settled.compareAndSet(false, true)) {
      XwSystemImagePickerNative.fail(requestId, "拍照已中断，请重试")
    }
    shutter?.isEnabled = false
    // Releases the session, device, reader and preview surface in that order; quitSafely lets
    // callbacks already queued on the camera thread run first.
    session?.close()
    camera?.close()
    reader?.close()
    previewSurface?.release()
    cameraThread?.quitSafely()
    super.onDestroy()
  }
}

/**
 * Surface.ROTATION_0/90/180/270 as 0/90/180/270 degrees.
 */
internal fun displayRotationDegrees(rotation: Int): Int = when (rotation) {
  Surface.ROTATION_90 -> 90
  Surface.ROTATION_180 -> 180
  Surface.ROTATION_270 -> 270
  else -> 0
}

/**
 * The JPEG_ORIENTATION formula Android documents: the sensor orientation plus the device
 * orientation, which a front camera mirrors. The display turns its content against the device's
 * turn, so the device orientation is the display rotation taken the other way round.
 */
internal fun cameraJpegOrientation(sensorOrientation: Int, rotationDegrees: Int, frontFacing: Boolean): Int {
  val deviceOrientation = (360 - rotationDegrees) % 360
  val turn = if (frontFacing) -deviceOrientation else deviceOrientation
  return (sensorOrientation + turn + 360) % 360
}
