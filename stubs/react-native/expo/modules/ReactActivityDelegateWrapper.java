/*
 * Stand-in for Expo, the framework around the React Native app (not served as compiled classes
 * here): only what the project's files call.
 */
package expo.modules;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;

public class ReactActivityDelegateWrapper extends ReactActivityDelegate {
  private final ReactActivityDelegate delegate;

  public ReactActivityDelegateWrapper(ReactActivity activity, boolean isNewArchitectureEnabled, ReactActivityDelegate delegate) {
    // Unlike Expo's, nothing is forwarded to delegate.
    super(activity, null);
    this.delegate = delegate;
  }
}
