/*
 * Checks the module end to end under Robolectric with native graphics. Each case writes a JPEG
 * into the cache directory, passes its file URI through the removeBackground helper, drains the
 * main looper and then inspects the RecordingPromise. The cases cover the package lookup, the
 * resolved PNG, file names with a space, a save failure, an unreadable URI and an image with no
 * background.
 */
package com.zalvono

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import com.facebook.react.bridge.BridgeReactContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.net.URI

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ZalvoNoModuleTest {
  private val context = BridgeReactContext(RuntimeEnvironment.getApplication())
  private val module = ZalvoNoPackage().getModule("ZalvoNo", context) as ZalvoNoModule
  /**
   * The white border averages to white, so with the border-mean segmenter the red block (x 16 to
   * 47, y 12 to 35) lies about 360 from it and is clamped to confidence 1. White lies near 0 and
   * becomes transparent, which is why (2,2) and (32,24) differ.
   */
  private val redSubjectOnWhite = { x: Int, y: Int -> if (x in 16..47 && y in 12..35) Color.RED else Color.WHITE }

  private fun removeBackground(imageURI: String): RecordingPromise {
    val promise = RecordingPromise()
    module.removeBackground(imageURI, promise)
    // idle() runs every queued main-looper task, so the promise is settled before it is returned.
    shadowOf(Looper.getMainLooper()).idle()
    return promise
  }

  /** Writes a JPEG photo of [width]x[height] painted by [colorAt]. */
  private fun photo(width: Int, height: Int, name: String = "photo.jpg", colorAt: (Int, Int) -> Int): String {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    for (y in 0 until height) for (x in 0 until width) bitmap.setPixel(x, y, colorAt(x, y))
    val file = File(context.cacheDir, name)
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
    return Uri.fromFile(file).toString()
  }

  @Test
  fun packageHandsOutTheModuleAsATurboModule() {
    val info = ZalvoNoPackage().reactModuleInfoProvider.getReactModuleInfos()["ZalvoNo"]!!
    assertTrue(info.isTurboModule)
    assertNull(ZalvoNoPackage().getModule("Other", context))
  }

  @Test
  fun removeBackgroundResolvesWithTransparentPngOfTheSubject() {
    val promise = removeBackground(photo(64, 48, colorAt = redSubjectOnWhite))

    val uri = promise.value as String
    // The URI itself is the failure message.
    assertTrue(uri, uri.startsWith("file:") && uri.endsWith("/photo.png"))
    val cutout = BitmapFactory.decodeFile(File(URI(uri)).path)
    assertEquals(64 to 48, cutout.width to cutout.height)
    assertEquals(Color.TRANSPARENT, cutout.getPixel(2, 2))
    val subject = cutout.getPixel(32, 24)
    assertEquals(255, Color.alpha(subject))
    assertTrue(Color.red(subject) > 230 && Color.green(subject) < 30 && Color.blue(subject) < 30)
  }

  @Test
  fun cutoutIsSavedForAnUnencodedSpaceAndRejectedWhenItCannotBeWritten() {
    val spaced = removeBackground(Uri.decode(photo(64, 48, "my photo.jpg", redSubjectOnWhite)))
    assertTrue(File(URI(spaced.value as String)).path.endsWith("/my photo.png"))

    // A directory now stands at filesDir/photo.png, so the cutout of photo.jpg cannot be written
    // there.
    File(context.filesDir, "photo.png").mkdirs()
    assertEquals("SAVE_FAILED", removeBackground(photo(64, 48, colorAt = redSubjectOnWhite)).code)
  }

  @Test
  fun unreadableUriRejectsWithImageLoadFailed() {
    val promise = removeBackground(Uri.fromFile(File(context.cacheDir, "missing.jpg")).toString())
    assertEquals("IMAGE_LOAD_FAILED", promise.code)
  }

  @Test
  fun imageWithoutBackgroundRejectsWithSegmentationEmpty() {
    // Both halves meet the border, which averages to about (128, 0, 128). Each half lies about 180
    // from that mean, past the 128 full-confidence distance, so every pixel counts as foreground.
    val promise = removeBackground(photo(64, 48) { x, _ -> if (x < 32) Color.RED else Color.BLUE })
    assertEquals("SEGMENTATION_EMPTY", promise.code)
  }
}
