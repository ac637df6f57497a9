package com.zalvono

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.turbomodule.core.interfaces.TurboModule

/**
 * The spec base class that React Native's codegen makes from the module's JS spec: the "ZalvoNo"
 * TurboModule and the methods JS can call.
 */
abstract class NativeZalvoNoSpec(context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context), TurboModule {

  @ReactMethod
  abstract fun removeBackground(imageURI: String, promise: Promise)
}
