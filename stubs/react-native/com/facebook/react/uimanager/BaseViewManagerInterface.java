/*
 * Stand-in for React Native, the framework that hosts the JavaScript app (not served as compiled
 * classes here): only what the project's files call.
 */
package com.facebook.react.uimanager;

import android.view.View;

/**
 * React Native's declares setters.
 */
public interface BaseViewManagerInterface<T extends View> {}
