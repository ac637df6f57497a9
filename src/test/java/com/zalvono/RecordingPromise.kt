package com.zalvono

import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.WritableMap

/** Keeps what the module settles its promise with; every reject overload ends in the one below. */
class RecordingPromise : PromiseImpl(null, null) {
  var value: Any? = null
  var code: String? = null
  var message: String? = null
  val isSettled get() = value != null || code != null

  override fun resolve(value: Any?) {
    this.value = value
  }

  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
    this.code = code
    this.message = message
  }
}
