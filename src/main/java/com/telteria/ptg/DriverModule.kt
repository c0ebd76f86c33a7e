/*
 * Exposes DriverManager to React Native JavaScript as a native module, with each method delegating
 * directly. startDriver and sendCommand resolve their promise with DriverManager's result string
 * and never reject it, so errors reach JavaScript as text; stopDriver returns nothing.
 */
package com.telteria.ptg

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.module.annotations.ReactModule

@ReactModule(name = DriverModule.NAME)
class DriverModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = NAME

  @ReactMethod
  fun startDriver(promise: Promise) {
    val result = DriverManager.startDriver(reactApplicationContext)
    promise.resolve(result)
  }

  @ReactMethod
  fun stopDriver() {
    DriverManager.stopDriver(reactApplicationContext)
  }

  @ReactMethod
  fun sendCommand(command: String, promise: Promise) {
    val result = DriverManager.sendCommand(command)
    promise.resolve(result)
  }

  companion object {
    /**
     * JavaScript looks up the module by this name.
     */
    const val NAME = "DriverModule"
  }
}
