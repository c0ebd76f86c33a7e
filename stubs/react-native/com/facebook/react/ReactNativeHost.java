/*
 * Stand-in for React Native, the framework that hosts the JavaScript app (not served as compiled
 * classes here): only what the project's files call.
 */
package com.facebook.react;

import android.app.Application;

import java.util.List;

public abstract class ReactNativeHost {
  /**
   * Ignored; React Native's host stores it.
   */
  protected ReactNativeHost(Application application) {}

  protected abstract List<ReactPackage> getPackages();
}
