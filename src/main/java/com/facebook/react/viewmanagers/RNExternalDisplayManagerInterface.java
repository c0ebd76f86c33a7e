/*
 * Setters through which the delegate hands a view manager the fallbackInMainScreen and screen
 * props.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import androidx.annotation.Nullable;

public interface RNExternalDisplayManagerInterface<T extends View> {
  void setFallbackInMainScreen(T view, boolean value);
  void setScreen(T view, @Nullable String value);
}
