// Stand-in for ML Kit's InputImage (vision-common), whose file decoding and runtime need an app's
// merged manifest and a device: it decodes the image through the content resolver and holds it for
// the subject segmentation stand-in.
package com.google.mlkit.vision.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.IOException

class InputImage private constructor(internal val bitmap: Bitmap) {
  val width = bitmap.width
  val height = bitmap.height

  companion object {
    @JvmStatic
    @Throws(IOException::class)
    fun fromFilePath(context: Context, uri: Uri): InputImage =
      InputImage(
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
          ?: throw IOException("cannot decode $uri")
      )

    /** Only rotation 0 is passed here, so the bitmap is taken as it is. */
    @JvmStatic
    fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage(bitmap)
  }
}
