/*
 * Stand-in for Expo, the framework around the React Native app (not served as compiled classes
 * here): only what the project's files call.
 */
package expo.modules.splashscreen;

import android.app.Activity;

public final class SplashScreenManager {
  private SplashScreenManager() {}

  /** Registers the activity that shows the splash screen; this stand-in only keeps it. */
  public static void registerOnActivity(Activity activity) {
    registeredActivity = activity;
  }

  static Activity registeredActivity;
}
