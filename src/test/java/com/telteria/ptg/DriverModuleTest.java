/*
 * Drives the whole path from DriverModule, found through MainApplication's package, through the
 * service to the USB device, and checks the resolved texts in order. It then checks that
 * startDriver wrote DriverManager's built-in config text to AEEConfig.xml in the app's files
 * folder. Finally it checks that a command sent after stopDriver resolves to an exception text.
 */
package com.telteria.ptg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.device.UsbHidDevice;

@RunWith(RobolectricTestRunner.class)
public class DriverModuleTest {
    @Test
    public void startSendStopThroughMainApplicationsPackage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UsbHidDevice.attach(app, true);
        DriverModule driver = AppStart.driverModule(app);
        // Form-encoded, so the driver reads "&", "=", "+" and "%" as part of the command.
        List<Object> resolved = AppStart.run(app, driver, "X", "a&b=c+d%");
        // The first value is startDriver's answer, followed by one "ACK " reply per command in
        // order.
        assertEquals(List.of("Driver startService OK (AEEConfig.xml manually placed)", "ACK X", "ACK a&b=c+d%"), resolved);
        assertEquals(ReflectionHelpers.getStaticField(DriverManager.class, "configXml"),
                Files.readString(new File(app.getFilesDir(), "AEEConfig.xml").toPath()));

        // stopDriver stopped the service, so the driver no longer answers.
        List<Object> afterStop = new ArrayList<>();
        // afterStop::add serves as the promise, so the first resolved value is the one checked.
        driver.sendCommand("X", afterStop::add);
        assertTrue(afterStop.get(0).toString().startsWith("EXCEPTION: "));
    }
}
