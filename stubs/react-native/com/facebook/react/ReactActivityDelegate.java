/*
 * Stand-in for React Native, the framework that hosts the JavaScript app (not served as compiled
 * classes here): only what the project's files call.
 */
package com.facebook.react;

import android.app.Activity;

public class ReactActivityDelegate {
  private final Activity mActivity;
  private final String mMainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }
}
