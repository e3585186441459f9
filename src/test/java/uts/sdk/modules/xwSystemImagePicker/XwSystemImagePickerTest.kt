/*
 * The album pick, the photo, the delete and the script-object forms through the plug-in's own
 * entry points, then the rules the picker rests on.
 */
package uts.sdk.modules.xwSystemImagePicker

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.camera2.CaptureRequest

import io.dcloud.uts.UTSCallback

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

import uts.sdk.modules.PluginHost
import uts.sdk.modules.StillRecorder

import java.io.File

/**
 * StillRecorder is shadowed so the photo test can read the still request that the shutter sends.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StillRecorder::class])
class XwSystemImagePickerTest {
  private lateinit var host: Activity
  private val outcomes = mutableListOf<Any>()

  @Before
  fun openHost() {
    host = PluginHost.open()
  }

  /**
   * Success stores the result, cancel stores "cancel", and fail stores "fail: " plus the message.
   */
  private fun choose(count: Int, source: String) = chooseSystemImages(SystemImagePickerOptions(count, source,
    { outcomes.add(it) }, { outcomes.add("cancel") }, { outcomes.add("fail: $it") }))

  private fun outcome(): Any {
    PluginHost.runUntil { outcomes.isNotEmpty() }
    // single() fails the test if more than one outcome is queued, so tests that read several
    // outcomes clear the list between them.
    return outcomes.single()
  }

  /**
   * Writes small PNG images into filesDir to serve as picked sources.
   */
  private fun sources(vararg names: String) = names.map { PluginHost.writeImage(File(host.filesDir, it)) }

  private fun pickerScreen() = PluginHost.startedScreen(host, XwSystemImagePickerActivity::class.java)

  private fun cameraScreen() = PluginHost.startedScreen(host, XwSystemCameraActivity::class.java)

  @Test
  fun albumPickCopiesTwoImagesIntoTheCache() {
    val files = sources("a.png", "b.png")
    choose(9, "album")
    // answer returns the intent that the picker screen started, which here must be
    // ACTION_OPEN_DOCUMENT.
    val request = PluginHost.answer(pickerScreen(), Activity.RESULT_OK, PluginHost.picked(files))
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.action)
    val result = outcome() as SystemImagePickerResult
    // Sizes come back in pick order and equal each source file's length.
    assertEquals(files.map { it.length().toInt() }, result.sizes.map { it.toInt() })
    // Each copy sits directly in cacheDir/xw_picker, has the xw_image_ prefix, and holds the
    // source bytes unchanged.
    result.paths.map(::File).zip(files).forEach { (copy, source) ->
      assertEquals(File(host.cacheDir, "xw_picker"), copy.parentFile)
      assertTrue(copy.name.startsWith("xw_image_"))
      assertTrue(copy.readBytes().contentEquals(source.readBytes()))
    }
  }

  @Test
  fun cameraDeniedFailsAndCancelButtonCancels() {
    choose(1, "camera")
    // Hands the screen's permission callback a denial for the camera with the request code given
    // here; no system dialog is involved.
    cameraScreen().onRequestPermissionsResult(49075, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
    assertEquals("fail: 相机权限未授予", outcome())
    // Cleared because outcome uses single and a second pick follows.
    outcomes.clear()
    choose(1, "camera")
    PluginHost.button(cameraScreen(), "取消").performClick()
    assertEquals("cancel", outcome())
  }

  @Test
  fun cameraPreviewEnablesTheShutterAndTheStillCarriesItsOrientation() {
    shadowOf(host.application).grantPermissions(Manifest.permission.CAMERA)
    PluginHost.addBackCamera(host)
    choose(1, "camera")
    val screen = cameraScreen()
    PluginHost.showPreview(screen)
    val shutter = PluginHost.button(screen, "拍照")
    // The shutter is enabled only after the preview surface from showPreview lets the camera
    // session start.
    PluginHost.runUntil { shutter.isEnabled }
    shutter.performClick()
    PluginHost.runUntil { StillRecorder.still != null }
    // A back sensor at 90 gives 90, the same value as cameraJpegOrientation(90, 0, false) below.
    assertEquals(90, StillRecorder.still!!.get(CaptureRequest.JPEG_ORIENTATION))
    PluginHost.button(screen, "取消").performClick()
    assertEquals("cancel", outcome())
  }

  @Test
  fun deleteRemovesOnlyCachedImages() {
    val root = File(host.cacheDir, "xw_picker")
    val cached = PluginHost.writeImage(File(root, "xw_image_1.png"))
    val unprefixed = PluginHost.writeImage(File(root, "photo.png"))
    val outside = PluginHost.writeImage(File(host.cacheDir, "xw_image_2.png"))
    // Only the file that is both inside xw_picker and has the xw_image_ prefix is removed; the two
    // others remain.
    listOf(cached, unprefixed, outside).forEach { deleteSystemImage(it.path) }
    assertFalse(cached.exists())
    assertTrue(unprefixed.exists())
    assertTrue(outside.exists())
  }

  @Test
  fun scriptObjectFormsReachTheCallbacks() {
    val files = sources("a.png")
    val options = SystemImagePickerOptionsJSONObject().apply {
      count = 1
      source = "album"
      success = callback()
      cancel = callback()
      fail = callback()
    }
    chooseSystemImagesByJs(options)
    PluginHost.answer(pickerScreen(), Activity.RESULT_OK, PluginHost.picked(files))
    val copy = File((outcome() as SystemImagePickerResult).paths.single())
    deleteSystemImageByJs(copy.path)
    assertFalse(copy.exists())
  }

  private fun callback() = object : UTSCallback() {
    // Stores the first argument, or "cancel" for a call with none, so one callback serves all
    // three roles.
    override fun invoke(vararg args: Any?): Any? = outcomes.add(args.firstOrNull() ?: "cancel")
  }

  @Test
  fun requestRules() {
    choose(9, "video")
    assertEquals("fail: 图片来源无效", outcome())
    outcomes.clear()
    choose(1, "album")
    val screen = pickerScreen()
    // A second pick while the first screen is still open fails at once and leaves the first
    // request pending.
    choose(1, "album")
    assertEquals("fail: 图片选择正在进行，请稍候", outcome())
    outcomes.clear()
    // The canceled answer goes to the first request, which then reports cancel.
    PluginHost.answer(screen, Activity.RESULT_CANCELED, null)
    assertEquals("cancel", outcome())
    outcomes.clear()
    choose(1, "album")
    // Two images picked against a count of 1 fail the whole pick.
    PluginHost.answer(pickerScreen(), Activity.RESULT_OK, PluginHost.picked(sources("a.png", "b.png")))
    assertEquals("fail: 最多可选 1 张图片，请重试", outcome())
    // No partial copies are kept, and the xw_picker folder must already exist for list() to be
    // non-null.
    assertTrue(File(host.cacheDir, "xw_picker").list()!!.isEmpty())
  }

  @Test
  fun jpegOrientationTurnsAgainstTheDisplayAndMirrorsTheFrontCamera() {
    // The four cases fit (sensor − display) mod 360 for a back camera and (sensor + display) mod
    // 360 for a front one: 90−0 = 90, 90−90 = 0, 270+90 = 360 → 0, and 270+270 = 540 → 180.
    assertEquals(90, cameraJpegOrientation(90, 0, false))
    assertEquals(0, cameraJpegOrientation(90, 90, false))
    assertEquals(0, cameraJpegOrientation(270, 90, true))
    assertEquals(180, cameraJpegOrientation(270, 270, true))
  }
}
