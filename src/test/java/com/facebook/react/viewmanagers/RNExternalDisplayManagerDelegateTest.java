/*
 * Checks that RNExternalDisplayManagerDelegate routes this component's two props to the manager's
 * setters. Manager records each call as "name=value", so the final list shows both the order and
 * the value the delegate passed. A prop that belongs to the base view manager must leave no entry.
 */
package com.facebook.react.viewmanagers;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.facebook.react.uimanager.BaseViewManagerInterface;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric supplies the Context that a real View needs.
 */
@RunWith(RobolectricTestRunner.class)
public class RNExternalDisplayManagerDelegateTest {
    /** The caller's view manager: records each setter call. */
    static class Manager implements BaseViewManagerInterface<View>, RNExternalDisplayManagerInterface<View> {
        final List<String> calls = new ArrayList<>();

        @Override
        public void setFallbackInMainScreen(View view, boolean value) {
            calls.add("fallback=" + value);
        }

        @Override
        public void setScreen(View view, String value) {
            calls.add("screen=" + value);
        }
    }

    @Test
    public void propsReachTheirSettersAndOthersTheBase() {
        Manager manager = new Manager();
        RNExternalDisplayManagerDelegate<View, Manager> delegate = new RNExternalDisplayManagerDelegate<>(manager);
        View view = new View(RuntimeEnvironment.getApplication());
        delegate.setProperty(view, "fallbackInMainScreen", true);
        // A null prop value reaches the boolean setter as false, as the expected list shows.
        delegate.setProperty(view, "fallbackInMainScreen", null);
        delegate.setProperty(view, "screen", "HDMI-1");
        // For the string prop, null is passed through unchanged.
        delegate.setProperty(view, "screen", null);
        // opacity is not one of this component's props, and Manager records nothing for base
        // props, so it must not appear in calls.
        delegate.setProperty(view, "opacity", 0.5);
        assertEquals(List.of("fallback=true", "fallback=false", "screen=HDMI-1", "screen=null"), manager.calls);
    }
}
