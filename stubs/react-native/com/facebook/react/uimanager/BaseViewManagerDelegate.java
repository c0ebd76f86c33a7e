/*
 * Stand-in for React Native, the framework that hosts the JavaScript app (not served as compiled
 * classes here): only what the project's files call.
 */
package com.facebook.react.uimanager;

import android.view.View;

import androidx.annotation.Nullable;

public abstract class BaseViewManagerDelegate<T extends View, U extends BaseViewManagerInterface<T>> {
  protected final U mViewManager;

  public BaseViewManagerDelegate(U viewManager) {
    mViewManager = viewManager;
  }

  /** Knows no prop of its own, so it leaves each one alone. */
  public void setProperty(T view, String propName, @Nullable Object value) {}
}
