/*
 * Runs the module on the photo named by the image system property, as a React Native app would,
 * and copies the resulting PNG to the path in out. The package lookup hands over the module, the
 * main looper is pumped until the RecordingPromise settles, and then the cutout is copied.
 */
package com.zalvono

import android.net.Uri
import android.os.Looper
import com.facebook.react.bridge.BridgeReactContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.net.URI

/**
 * Does a React Native app's part for one photo, outside the test run:
 * `mvn -q test -Dtest=RemoveBackgroundExample -Dimage=photo.jpg -Dout=cutout.png`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RemoveBackgroundExample {
  @Test
  fun removeBackground() {
    val context = BridgeReactContext(RuntimeEnvironment.getApplication())
    val module = ZalvoNoPackage().getModule("ZalvoNo", context) as ZalvoNoModule
    val promise = RecordingPromise()
    module.removeBackground(Uri.fromFile(File(System.getProperty("image")).absoluteFile).toString(), promise)
    // Robolectric's paused main looper runs queued tasks only when asked, so they are run one by
    // one until the promise holds a value or a code.
    while (!promise.isSettled) shadowOf(Looper.getMainLooper()).runOneTask()

    val uri = promise.value as String?
    if (uri == null) {
      // A rejection prints its code and message and leaves the out file untouched.
      println("${promise.code}: ${promise.message}")
      return
    }
    println(uri)
    File(URI(uri)).copyTo(File(System.getProperty("out")), overwrite = true)
  }
}
