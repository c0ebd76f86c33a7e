/*
 * Routes React props by name to the view manager. fallbackInMainScreen and screen go to the
 * matching RNExternalDisplayManagerInterface setters, and every other name falls through to the
 * base delegate.
 */
package com.facebook.react.viewmanagers;

import android.view.View;

import androidx.annotation.Nullable;

import com.facebook.react.uimanager.BaseViewManagerDelegate;
import com.facebook.react.uimanager.BaseViewManagerInterface;

public class RNExternalDisplayManagerDelegate<T extends View, U extends BaseViewManagerInterface<T> & RNExternalDisplayManagerInterface<T>> extends BaseViewManagerDelegate<T, U> {
  public RNExternalDisplayManagerDelegate(U viewManager) {
    super(viewManager);
  }
  @Override
  public void setProperty(T view, String propName, @Nullable Object value) {
    switch (propName) {
      case "fallbackInMainScreen":
        // A null value turns the fallback off, while a null screen is passed on as null.
        mViewManager.setFallbackInMainScreen(view, value == null ? false : (boolean) value);
        break;
      case "screen":
        mViewManager.setScreen(view, value == null ? null : (String) value);
        break;
      default:
        super.setProperty(view, propName, value);
    }
  }
}
