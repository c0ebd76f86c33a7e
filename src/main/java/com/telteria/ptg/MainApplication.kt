/*
 * Gives React Native its host, which is created once with the application object. That host lists
 * DriverPackage as its only package, so DriverModule is the one native module added here.
 */
package com.telteria.ptg

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

class MainApplication : Application(), ReactApplication {

  private val host: ReactNativeHost =
      object : ReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> = listOf(DriverPackage())
      }

  override fun getReactNativeHost(): ReactNativeHost = host
}
