/*
 * Stand-in for React Native, the framework that hosts the JavaScript app (not served as compiled
 * classes here): only what the project's files call.
 */
package com.facebook.react;

import android.app.Activity;

public abstract class ReactActivity extends Activity {
  protected final ReactActivityDelegate mDelegate;

  protected ReactActivity() {
    mDelegate = createReactActivityDelegate();
  }

  protected String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  @Override
  public void onBackPressed() {
    // Skips the delegate, which in React Native gets the press first.
    invokeDefaultOnBackPressed();
  }

  public void invokeDefaultOnBackPressed() {
    super.onBackPressed();
  }
}
