// Stand-in for ML Kit subject segmentation, which no registry here serves. A plain rule takes the
// model's place: the background is the mean colour of the image's border, and a pixel's foreground
// confidence grows with its colour's distance from it.
package com.google.mlkit.vision.segmentation.subject

import android.graphics.Bitmap
import android.graphics.Color
import com.google.android.gms.common.api.OptionalModuleApi
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.nio.FloatBuffer
import kotlin.math.sqrt

object SubjectSegmentation {
  @JvmStatic
  fun getClient(options: SubjectSegmenterOptions) = SubjectSegmenter(options)
}

class SubjectSegmenterOptions private constructor(
  internal val confidenceMask: Boolean,
  internal val foregroundBitmap: Boolean
) {
  class Builder {
    private var confidenceMask = false
    private var foregroundBitmap = false

    fun enableForegroundConfidenceMask() = apply { confidenceMask = true }

    fun enableForegroundBitmap() = apply { foregroundBitmap = true }

    fun build() = SubjectSegmenterOptions(confidenceMask, foregroundBitmap)
  }
}

class SubjectSegmentationResult internal constructor(
  /** One confidence a pixel, row by row. */
  val foregroundConfidenceMask: FloatBuffer?,
  val foregroundBitmap: Bitmap?
)

class SubjectSegmenter internal constructor(
  private val options: SubjectSegmenterOptions
) : OptionalModuleApi {
  companion object {
    /** The colour distance from the background at which a pixel is surely foreground. */
    private const val FULL_CONFIDENCE_DISTANCE = 128.0
  }

  fun process(image: InputImage): Task<SubjectSegmentationResult> {
    val bitmap = image.bitmap
    val width = bitmap.width
    val height = bitmap.height
    val pixels = IntArray(width * height)
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height)

    val border = pixels.filterIndexed { index, _ ->
      index % width == 0 || index % width == width - 1 || index < width || index >= pixels.size - width
    }
    // The bit shift of red, green and blue in an ARGB pixel, each paired with its border mean.
    val channels = intArrayOf(16, 8, 0).map { shift -> shift to border.map { (it shr shift) and 0xFF }.average() }
    val confidence = FloatArray(pixels.size) { index ->
      val distance = sqrt(channels.sumOf { (shift, mean) ->
        val difference = ((pixels[index] shr shift) and 0xFF) - mean
        difference * difference
      })
      (distance / FULL_CONFIDENCE_DISTANCE).coerceAtMost(1.0).toFloat()
    }

    val mask = if (options.confidenceMask) FloatBuffer.wrap(confidence) else null
    val foreground = if (options.foregroundBitmap) {
      val cutout = IntArray(pixels.size) { if (confidence[it] >= 0.5f) pixels[it] else Color.TRANSPARENT }
      Bitmap.createBitmap(cutout, width, height, Bitmap.Config.ARGB_8888)
    } else null
    return Tasks.forResult(SubjectSegmentationResult(mask, foreground))
  }
}
