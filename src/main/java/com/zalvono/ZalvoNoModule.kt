/*
 * Removes an image's background for a React Native caller using ML Kit subject segmentation, saves
 * the cutout as a PNG in the app's files directory and resolves with that file's URI.
 * removeBackground starts a timeout, checks the segmentation module and installs it if needed, and
 * then calls runSegmentation. runSegmentation decodes the image, runs the segmenter and lets
 * resolveOutputBitmap choose between ML Kit's foreground bitmap and a cutout built from the
 * confidence mask. One PromiseGuard is shared by the timeout, the module callbacks and the
 * segmentation callbacks, so only the first outcome reaches JavaScript. The segmenter is created
 * on first use and kept in a field.
 */
package com.zalvono

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.google.android.gms.common.moduleinstall.ModuleInstall
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.subject.SubjectSegmentation
import com.google.mlkit.vision.segmentation.subject.SubjectSegmentationResult
import com.google.mlkit.vision.segmentation.subject.SubjectSegmenter
import com.google.mlkit.vision.segmentation.subject.SubjectSegmenterOptions
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.FloatBuffer
import java.util.concurrent.atomic.AtomicBoolean

class ZalvoNoModule(context: ReactApplicationContext) :
  ZalvoNoSpec(context) {
  
  /**
   * Null until createSegmenter first runs; later calls reuse the stored client.
   */
  private var segmenter: SubjectSegmenter? = null
  /**
   * Timeout callbacks are posted here, so they run on the main thread.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  companion object {
    const val NAME = "ZalvoNo"
    private const val TAG = "ZalvoNo"
    // Only causes a log warning; smaller images are still segmented.
    private const val MIN_INPUT_EDGE_PX = 512
    // The limit covers the module check, any install and the segmentation together, because the
    // timer starts before the module check.
    private const val SEGMENTATION_TIMEOUT_MS = 90_000L
  }

  /** Prevents the promise from being settled more than once. */
  private class PromiseGuard(private val promise: Promise) {
    /**
     * compareAndSet makes settling atomic across the main-thread timeout and the Task listeners:
     * the first caller wins, and later resolve or reject calls are silently dropped.
     */
    private val settled = AtomicBoolean(false)

    /**
     * Callbacks read this to skip work that can no longer reach the caller; a stale read is
     * harmless because resolve and reject check the flag again.
     */
    val isSettled: Boolean
      get() = settled.get()

    fun resolve(value: String) {
      if (settled.compareAndSet(false, true)) {
        promise.resolve(value)
      }
    }

    fun reject(code: String, message: String?, error: Throwable? = null) {
      if (settled.compareAndSet(false, true)) {
        if (error != null) promise.reject(code, message, error)
        else promise.reject(code, message)
      }
    }
  }

  override fun getName(): String = NAME

  /** Zeroes pixels whose alpha is below 8 so transparent areas carry no leftover RGB. */
  private fun clearRgbWhereTransparent(bitmap: Bitmap) {
    val width = bitmap.width
    val height = bitmap.height
    // One Int per pixel, so a 1000x1000 image needs 1,000,000 entries (about 4 MB).
    val pixels = IntArray(width * height)
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
    var cleared = 0
    for (index in pixels.indices) {
      // ushr keeps the top byte in 0..255. With shr, alpha 255 would come out as -1 and pass the <
      // 8 test.
      val alpha = pixels[index] ushr 24
      if (alpha < 8) {
        // TRANSPARENT is 0, so RGB is zeroed along with alpha.
        pixels[index] = Color.TRANSPARENT
        cleared++
      }
    }
    // The bitmap is written back only when at least one pixel changed.
    if (cleared > 0) {
      bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
      Log.d(TAG, "cleared RGB on $cleared transparent pixels")
    }
  }

  /** Builds an ARGB cutout from the foreground confidence mask when the foreground bitmap is missing or opaque. */
  private fun compositeFromConfidenceMask(
    source: Bitmap,
    maskBuffer: FloatBuffer?
  ): Bitmap? {
    if (maskBuffer == null) {
      Log.w(TAG, "foregroundConfidenceMask is null")
      return null
    }
    var maskBitmap: Bitmap? = null
    try {
      val width = source.width
      val height = source.height
      val pixelCount = width * height
      // Rewinding makes remaining() count the whole buffer and makes the loop read from index 0.
      maskBuffer.rewind()
      val bufferSize = maskBuffer.remaining()
      // Fewer floats than pixels would make get() run past the end. Extra floats are tolerated and
      // ignored.
      if (bufferSize < pixelCount) {
        Log.w(TAG, "mask buffer too small: $bufferSize < $pixelCount")
        return null
      }
      if (bufferSize != pixelCount) {
        Log.w(TAG, "mask buffer size mismatch: $bufferSize floats vs $pixelCount pixels (${width}x$height)")
      }

      maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
      maskBitmap.setHasAlpha(true)
      for (index in 0 until pixelCount) {
        // Example: a confidence of 0.5 gives alpha 127. Values outside 0..1 are clamped first.
        val confidence = maskBuffer.get().coerceIn(0f, 1f)
        val alpha = (confidence * 255f).toInt().coerceIn(0, 255)
        // The white RGB does not matter, because DST_IN uses only this bitmap's alpha.
        maskBitmap.setPixel(index % width, index / width, Color.argb(alpha, 255, 255, 255))
      }

      val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
      result.setHasAlpha(true)
      result.eraseColor(Color.TRANSPARENT)
      val canvas = Canvas(result)
      // The offscreen layer makes DST_IN combine only with the source drawn into it;
      // restoreToCount then composites the layer onto the transparent result.
      val saveCount = canvas.saveLayer(0f, 0f, width.toFloat(), height.toFloat(), null)
      canvas.drawBitmap(source, 0f, 0f, null)
      val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // DST_IN keeps the source pixels scaled by the mask's alpha, so a pixel with confidence
        // 0.5 keeps about half of its alpha.
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
      }
      canvas.drawBitmap(maskBitmap, 0f, 0f, paint)
      canvas.restoreToCount(saveCount)
      clearRgbWhereTransparent(result)

      val transparentCount = countTransparentPixels(result)
      Log.d(TAG, "composited foreground from confidence mask (DST_IN), transparent=$transparentCount/$pixelCount")
      // The threshold is 0.5% of pixels: a 1000x1000 cutout needs at least 5000 near-transparent
      // pixels. Returning null leads the caller to reject with SEGMENTATION_EMPTY.
      if (transparentCount < pixelCount / 200) {
        Log.w(TAG, "composite has almost no transparency — rejecting mask path")
        maskBitmap.recycle()
        return null
      }
      maskBitmap.recycle()
      return result
    } catch (e: Exception) {
      Log.e(TAG, "mask composite failed", e)
      maskBitmap?.recycle()
      return null
    } catch (e: Throwable) {
      maskBitmap?.recycle()
      throw e
    }
  }

  private fun countTransparentPixels(bitmap: Bitmap): Int {
    val width = bitmap.width
    val height = bitmap.height
    val pixels = IntArray(width * height)
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
    var count = 0
    for (pixel in pixels) {
      // Uses the same alpha < 8 cut as clearRgbWhereTransparent, so pixels cleared there are
      // counted here.
      if (pixel ushr 24 < 8) count++
    }
    return count
  }

  /**
   * From API 28, ImageDecoder with the software allocator gives pixels that getPixels and copy can
   * read. The result is copied to ARGB_8888 so it can carry alpha. Older versions use
   * MediaStore.getBitmap.
   */
  private fun loadBitmap(uri: Uri): Bitmap = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
    val bitmap = ImageDecoder.decodeBitmap(
      ImageDecoder.createSource(reactApplicationContext.contentResolver, uri)
    ) { imageDecoder, _, _ ->
      imageDecoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
      imageDecoder.isMutableRequired = true
    }
    val argb = bitmap.copy(Bitmap.Config.ARGB_8888, true)
    argb.setHasAlpha(true)
    // The decoded original is recycled only when copy produced a separate bitmap.
    if (bitmap != argb) {
      bitmap.recycle()
    }
    argb
  } else {
    val mediaBitmap = MediaStore.Images.Media.getBitmap(
      reactApplicationContext.contentResolver,
      uri
    )
    mediaBitmap.setHasAlpha(true)
    mediaBitmap
  }

  /**
   * ML Kit's foreground bitmap wins when it has at least 1/200 of the source's pixel count in
   * near-transparent pixels. Otherwise the confidence-mask composite is tried, and null means
   * neither path worked.
   */
  private fun resolveOutputBitmap(source: Bitmap, result: SubjectSegmentationResult): Bitmap? {
    val pixelCount = source.width * source.height
    val minTransparentPixels = pixelCount / 200

    result.foregroundBitmap?.let { foreground ->
      val argb = foreground.copy(Bitmap.Config.ARGB_8888, true)
      if (argb != null) {
        argb.setHasAlpha(true)
        clearRgbWhereTransparent(argb)
        val transparentCount = countTransparentPixels(argb)
        Log.d(TAG, "foregroundBitmap transparent=$transparentCount/$pixelCount")
        if (transparentCount >= minTransparentPixels) {
          Log.d(TAG, "using ML Kit foregroundBitmap")
          return argb
        }
        Log.w(TAG, "foregroundBitmap lacks transparency — trying confidence mask")
        argb.recycle()
      }
    }

    return compositeFromConfidenceMask(source, result.foregroundConfidenceMask)
  }

  private fun runSegmentation(
    segmenter: SubjectSegmenter,
    uri: Uri,
    imageURI: String,
    guarded: PromiseGuard
  ) {
    // Skips all work when the timeout or an earlier rejection has already settled the promise, for
    // example when a module install finishes late.
    if (guarded.isSettled) return

    val bitmap = try {
      loadBitmap(uri)
    } catch (e: Exception) {
      Log.e(TAG, "loadBitmap failed", e)
      guarded.reject("IMAGE_LOAD_FAILED", e.message, e)
      return
    }

    val width = bitmap.width
    val height = bitmap.height
    Log.d(TAG, "input bitmap ${width}x$height")
    if (width < MIN_INPUT_EDGE_PX || height < MIN_INPUT_EDGE_PX) {
      Log.w(TAG, "input below ML Kit recommended minimum ${MIN_INPUT_EDGE_PX}px (quality may suffer)")
    }

    // If opening the URI throws IOException, the already decoded bitmap is used with rotation 0.
    val inputImage = try {
      InputImage.fromFilePath(reactApplicationContext, uri)
    } catch (e: IOException) {
      Log.w(TAG, "InputImage.fromFilePath failed — using bitmap", e)
      InputImage.fromBitmap(bitmap, 0)
    }

    Log.d(TAG, "segmenter.process starting (${inputImage.width}x${inputImage.height})")
    segmenter.process(inputImage)
      .addOnFailureListener { e ->
        Log.e(TAG, "segmentation failed", e)
        guarded.reject("SEGMENTATION_FAILED", e.message, e)
      }
      .addOnSuccessListener { result ->
        if (guarded.isSettled) return@addOnSuccessListener

        val output = resolveOutputBitmap(bitmap, result)
        // The source bitmap is recycled only after resolveOutputBitmap returns, because the mask
        // composite draws from it.
        bitmap.recycle()

        if (output == null) {
          Log.w(TAG, "segmentation empty — no foreground bitmap or mask")
          guarded.reject(
            "SEGMENTATION_EMPTY",
            "Subject segmentation returned no foreground (model may still be downloading)"
          )
          return@addOnSuccessListener
        }

        val resultUri = try {
          // The output name comes from the last path segment, so ".../photo.jpg" becomes
          // "photo.png".
          val fileName = uri.path.orEmpty().split("/").last()
          saveImage(output, fileName)
        } catch (e: Exception) {
          Log.e(TAG, "saving the cutout failed", e)
          guarded.reject("SAVE_FAILED", e.message, e)
          return@addOnSuccessListener
        } finally {
          // Runs whether or not the save succeeds; a saved file already holds the pixels.
          output.recycle()
        }
        Log.d(TAG, "segmentation success saved=$resultUri")
        guarded.resolve(resultUri)
      }
  }

  /**
   * The posted callback is never cancelled. Once the promise is settled it finds isSettled true
   * and does nothing.
   */
  private fun startTimeout(guarded: PromiseGuard, timeoutMs: Long) {
    mainHandler.postDelayed({
      if (!guarded.isSettled) {
        Log.e(TAG, "segmentation timed out after ${timeoutMs}ms")
        guarded.reject(
          "SEGMENTATION_TIMEOUT",
          "Subject segmentation timed out after ${timeoutMs}ms"
        )
      }
    }, timeoutMs)
  }

  private fun saveImage(bitmap: Bitmap, fileName: String): String {
    bitmap.setHasAlpha(true)
    // substringBeforeLast returns the whole name when there is no dot: "a.b.jpg" becomes "a.b.png"
    // and "photo" becomes "photo.png". A later input with the same name overwrites the earlier
    // file.
    val pngFilename = "${fileName.substringBeforeLast(".")}.png"
    val file = File(reactApplicationContext.filesDir, pngFilename)
    FileOutputStream(file).use { out ->
      // PNG keeps the alpha channel. The quality argument has no effect for PNG. A failed write
      // makes compress return false.
      if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) throw IOException("could not write $file")
    }
    // Returns a file: URI string for the saved PNG.
    return file.toURI().toString()
  }

  @ReactMethod
  override fun removeBackground(imageURI: String, promise: Promise) {
    val guarded = PromiseGuard(promise)
    // The first call creates the segmenter and stores it; later calls reuse it.
    val segmenter = this.segmenter ?: createSegmenter()
    val uri = Uri.parse(imageURI)

    val moduleInstallClient = ModuleInstall.getClient(reactApplicationContext)
    Log.d(TAG, "removeBackground start uri=$imageURI")
    startTimeout(guarded, SEGMENTATION_TIMEOUT_MS)

    // The segmenter client itself serves as the optional module API to check.
    moduleInstallClient.areModulesAvailable(segmenter)
      .addOnSuccessListener { response ->
        if (guarded.isSettled) return@addOnSuccessListener

        if (response.areModulesAvailable()) {
          Log.d(TAG, "ML Kit modules available")
          runSegmentation(segmenter, uri, imageURI, guarded)
        } else {
          Log.d(TAG, "ML Kit modules not available — requesting install")
          val moduleInstallRequest = ModuleInstallRequest.newBuilder()
            .addApi(segmenter)
            .build()

          moduleInstallClient.installModules(moduleInstallRequest)
            .addOnSuccessListener {
              Log.d(TAG, "ML Kit module install succeeded")
              runSegmentation(segmenter, uri, imageURI, guarded)
            }
            .addOnFailureListener { e ->
              Log.e(TAG, "ML Kit module install failed", e)
              guarded.reject("MODEL_INSTALL_FAILED", e.message, e)
            }
        }
      }
      .addOnFailureListener { e ->
        Log.e(TAG, "ML Kit module check failed", e)
        guarded.reject("MODEL_CHECK_FAILED", e.message, e)
      }
  }

  private fun createSegmenter(): SubjectSegmenter {
    // Both outputs are enabled so resolveOutputBitmap can fall back from the foreground bitmap to
    // the confidence mask.
    val segmenterOptions = SubjectSegmenterOptions.Builder()
      .enableForegroundConfidenceMask()
      .enableForegroundBitmap()
      .build()
    return SubjectSegmentation.getClient(segmenterOptions).also {
      segmenter = it
    }
  }
}
