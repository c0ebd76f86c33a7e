/*
 * Checks MainActivity's launch wiring and its back button, reading private fields through
 * reflection. Launch must register the activity with the splash screen manager and wrap a
 * DefaultReactActivityDelegate for component "main", bound to this activity, in
 * ReactActivityDelegateWrapper. Back depends on the SDK level. On the default test SDK, which the
 * test name places at S or later, back finishes the activity. Up to R, a task-root activity moves
 * its task back instead, while one that is not the root finishes.
 */
package com.telteria.ptg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;

import com.facebook.react.defaults.DefaultReactActivityDelegate;

import expo.modules.ReactActivityDelegateWrapper;
import expo.modules.splashscreen.SplashScreenManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A field initializer, so each test gets its own freshly set-up activity.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void launchRegistersSplashAndWrapsDelegateForMain() {
        // registeredActivity is static, so it holds the activity from the latest launch.
        assertSame(activity, ReflectionHelpers.getStaticField(SplashScreenManager.class, "registeredActivity"));
        Object wrapper = ReflectionHelpers.getField(activity, "mDelegate");
        assertTrue(wrapper instanceof ReactActivityDelegateWrapper);
        Object delegate = ReflectionHelpers.getField(wrapper, "delegate");
        assertTrue(delegate instanceof DefaultReactActivityDelegate);
        assertEquals("main", ReflectionHelpers.getField(delegate, "mMainComponentName"));
        assertSame(activity, ReflectionHelpers.getField(delegate, "mActivity"));
    }

    @Test
    public void backFinishesFromS() {
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void backUpToRMovesTaskBackOrFinishesWhenRefused() {
        MainActivity notRoot = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Marks the second activity as not its task's root, so moving its task back is refused.
        shadowOf(notRoot).setIsTaskRoot(false);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field, so it is faked to R only around the two back presses and
        // restored in finally; otherwise later tests in the run would see R.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            activity.onBackPressed();
            notRoot.onBackPressed();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        // The root activity's task moved back, and the activity itself stays alive.
        assertFalse(activity.isFinishing());
        assertFalse(shadowOf(notRoot).isTaskMovedToBack());
        assertTrue(notRoot.isFinishing());
    }
}
