package com.zalvono

import com.facebook.react.bridge.ReactApplicationContext

/**
 * Adds nothing of its own; the module extends this instead of NativeZalvoNoSpec.
 */
abstract class ZalvoNoSpec(context: ReactApplicationContext) :
  NativeZalvoNoSpec(context) {
}
