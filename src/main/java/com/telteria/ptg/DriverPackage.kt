/*
 * Registers DriverModule with React Native. Each call builds a new module bound to the application
 * context it is given.
 */
package com.telteria.ptg

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

class DriverPackage : ReactPackage {

  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
      listOf(DriverModule(reactContext))
}
