/*
 * Stand-in for React Native, the framework that hosts the JavaScript app (not served as compiled
 * classes here): only what the project's files call.
 */
package com.facebook.react.defaults;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;

public class DefaultReactActivityDelegate extends ReactActivityDelegate {
  public DefaultReactActivityDelegate(ReactActivity activity, String mainComponentName, boolean fabricEnabled) {
    // Ignores fabricEnabled, which React Native's delegate uses.
    super(activity, mainComponentName);
  }
}
