/*
 * Saving to the gallery and through the create-document screen by XwSystemImageSaverNative.save,
 * then the rules the saver rests on.
 */
package uts.sdk.modules.xwSystemImageSaver

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import uts.sdk.modules.PluginHost

import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Runs the saver against Robolectric's content resolver and activity shadows.
 */
@RunWith(RobolectricTestRunner::class)
class XwSystemImageSaverTest {
  private lateinit var host: Activity
  private lateinit var image: File
  private val outcomes = mutableListOf<String>()

  @Before
  fun openHost() {
    host = PluginHost.open()
    // The image sits in cacheDir, the folder from which saves are accepted.
    image = PluginHost.writeImage(File(host.cacheDir, "invite.png"))
  }

  /**
   * Success stores the path the saver reports, such as "gallery" or "document"; cancel and fail
   * store their markers.
   */
  private fun save(path: String, forceDocument: Boolean) = XwSystemImageSaverNative.save(host, path, forceDocument,
    { outcomes.add(it) }, { outcomes.add("cancel") }, { outcomes.add("fail: $it") })

  private fun outcome(): String {
    PluginHost.runUntil { outcomes.isNotEmpty() }
    // removeAt(0) rather than single, so saveRules can read several outcomes in order.
    return outcomes.removeAt(0)
  }

  private fun saverScreen() = PluginHost.startedScreen(host, XwSystemImageSaverActivity::class.java)

  private fun debuggable() {
    host.applicationInfo.flags = host.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
  }

  @Test
  fun galleryGetsThePublishedImage() {
    save(image.path, false)
    // A gallery save needs only the saver screen to be created; no result answer is involved.
    saverScreen()
    assertEquals("gallery", outcome())
    // The gallery row holds the same bytes as the source file.
    assertArrayEquals(image.readBytes(), PluginHost.galleryImage(host.contentResolver))
  }

  @Test
  fun createDocumentScreenGetsTheBytes() {
    debuggable()
    val target = Uri.parse("content://documents.test/document/1")
    val written = ByteArrayOutputStream()
    // Writes to the document URI land in this stream.
    shadowOf(host.contentResolver).registerOutputStream(target, written)
    save(image.path, true)
    val request = PluginHost.answer(saverScreen(), Activity.RESULT_OK, Intent().setData(target))
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.action)
    // The MIME type follows the .png file.
    assertEquals("image/png", request.type)
    assertEquals("document", outcome())
    assertArrayEquals(image.readBytes(), written.toByteArray())
  }

  @Test
  fun saveRules() {
    // Both cases fail: a real image outside cacheDir, and a .png name holding text.
    val outside = PluginHost.writeImage(File(host.cacheDir.parentFile, "outside.png"))
    val text = File(host.cacheDir, "note.png").apply { writeText("not an image") }
    listOf(outside, text).forEach {
      save(it.path, false)
      assertEquals("fail: 只能保存应用生成的有效图片", outcome())
    }
    debuggable()
    save(image.path, true)
    val screen = saverScreen()
    // A second save while the saver screen is still open fails at once, and the first save stays
    // pending until the canceled answer.
    save(image.path, true)
    assertEquals("fail: 图片正在保存，请稍候", outcome())
    PluginHost.answer(screen, Activity.RESULT_CANCELED, null)
    assertEquals("cancel", outcome())
  }
}
