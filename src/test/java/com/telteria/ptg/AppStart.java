/*
 * Starts the app as Android would and plays the JavaScript side's calls to the driver module:
 * startDriver, one sendCommand per command, then stopDriver. driverModule looks the module up
 * through the host's package list, so MainApplication's registration is exercised too. Robolectric
 * records service starts and stops instead of running them, so run builds the service from the
 * intent startDriver sent and destroys it only if a stop was requested. DriverModuleTest reuses
 * both helpers.
 */
package com.telteria.ptg;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import standin.device.UsbHidDevice;
import www.jalvelia.aeedriverlib.AEEService;

/**
 * The app's start: Robolectric plays Android, and this plays the JavaScript side's calls to
 * DriverModule, with the USB HID device attached. Run it with
 * mvn -B test -Dtest=AppStart -Dcommands=first,second
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /** DriverModule, found by its name among MainApplication's packages, as React Native finds it. */
    static DriverModule driverModule(Application app) {
        // getPackages is protected in ReactNativeHost, so it is called through reflection.
        List<ReactPackage> packages = ReflectionHelpers.callInstanceMethod(
                ((ReactApplication) app).getReactNativeHost(), "getPackages");
        for (ReactPackage reactPackage : packages) {
            // Each package builds its modules with a fresh context, and the first module named
            // "DriverModule" is returned.
            for (NativeModule module : reactPackage.createNativeModules(new ReactApplicationContext(app))) {
                if (module.getName().equals("DriverModule")) {
                    return (DriverModule) module;
                }
            }
        }
        throw new IllegalStateException("DriverModule not registered");
    }

    /** startDriver, sendCommand for each command, stopDriver: each resolved text, as printed. */
    static List<Object> run(Application app, DriverModule driver, String... commands) {
        List<Object> resolved = new ArrayList<>();
        // Every resolved value is kept in call order and printed.
        Promise promise = value -> {
            resolved.add(value);
            System.out.println(value);
        };
        driver.startDriver(promise);
        Intent started = shadowOf(app).getNextStartedService();
        // Using the recorded intent carries startDriver's extras to the service. create then
        // startCommand, with flags 0 and start id 1, runs onCreate and onStartCommand as Android
        // would.
        ServiceController<AEEService> service = Robolectric.buildService(AEEService.class, started).create().startCommand(0, 1);
        for (String command : commands) {
            driver.sendCommand(command, promise);
        }
        driver.stopDriver();
        // The service is destroyed only if stopDriver asked for a stop, so a stop that never
        // happened stays visible.
        if (shadowOf(app).getNextStoppedService() != null) {
            service.destroy();
        }
        return resolved;
    }

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // The activity is launched first, as a real app start would do, before the driver is used.
        Robolectric.buildActivity(MainActivity.class).setup();
        UsbHidDevice.attach(app, true);
        // Commands come from the comma-separated "commands" property, and default to "hello".
        run(app, driverModule(app), System.getProperty("commands", "hello").split(","));
    }
}
