/*
 * Runs AEEService as a started service in HID mode, with a device attached before each test.
 * Commands go through the binder, through DriverManager, and again after a driver hangs up on the
 * local bridge socket. The other tests check that a missing config starts nothing and logs why,
 * that destroying the service frees its socket, port 15000, foreground notice and waitLock, and
 * that a debuggable app gets a notice once the device link opens. ServiceNotificationManager and
 * AEEService keep static state across tests, so Before resets the cached notification state and
 * After destroys any service left running.
 */
package www.jalvelia.aeedriverlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Environment;

import com.telteria.ptg.DriverManager;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import standin.device.UsbHidDevice;

@RunWith(RobolectricTestRunner.class)
public class AEEServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AEEService> controller;

    @Before
    public void attachDevice() {
        // Clears the manager and channel cached by an earlier test, so this test's application
        // gets its own.
        ServiceNotificationManager.mNotificationManager = null;
        ReflectionHelpers.setStaticField(ServiceNotificationManager.class, "mChannel", null);
        // true attaches the device with USB permission already granted.
        UsbHidDevice.attach(app, true);
    }

    @After
    public void stopService() {
        // missingConfigStartsNothing destroys its own services and sets controller to null, so
        // nothing is destroyed twice.
        if (controller != null) {
            controller.destroy();
        }
    }

    /** A folder holding the app's AEEConfig.xml, or none when the text is null. */
    static String storage(String configXml) throws Exception {
        // Each call makes a new temporary folder, so tests never share a config file.
        File folder = Files.createTempDirectory("aee").toFile();
        // With null, no file is written and the folder is empty.
        if (configXml != null) {
            Files.writeString(new File(folder, "AEEConfig.xml").toPath(), configXml);
        }
        return folder.getAbsolutePath();
    }

    /** A driver that connects to the bridge's socket and hangs up at once. */
    static void hangUp(String socketName) throws Exception {
        // Connects and closes without sending anything.
        LocalSocket driver = new LocalSocket();
        driver.connect(new LocalSocketAddress(socketName));
        driver.close();
    }

    private AEEService start(String storagePath) {
        Intent intent = new Intent(app, AEEService.class).putExtra(AEEService.STORAGE_PATH, storagePath);
        // create then startCommand, with flags 0 and start id 1, runs onCreate and onStartCommand.
        // Keeping the controller lets After destroy the service.
        controller = Robolectric.buildService(AEEService.class, intent).create().startCommand(0, 1);
        return controller.get();
    }

    private static String appConfig() {
        // configXml is a private static field read through reflection; it is the text ConfigTest
        // parses as HID mode.
        return ReflectionHelpers.getStaticField(DriverManager.class, "configXml");
    }

    @Test
    public void startedServiceBridgesCommandsToTheHidDevice() throws Exception {
        // The binder is built directly as an inner object of the started service, not through
        // onBind.
        AEEService.AEEBinder binder = start(storage(appConfig())).new AEEBinder();
        assertEquals("ACK X", binder.sendCommand("X"));
        String longCommand = "0123456789".repeat(10);
        assertEquals("ACK " + longCommand, binder.sendCommand(longCommand));
        // DriverManager's singleton has to reach the same running service.
        assertEquals("ACK over HTTP", DriverManager.INSTANCE.sendCommand("over HTTP"));
        assertEquals("AEEResident", shadowOf(controller.get()).getLastForegroundNotification()
                .extras.getCharSequence("android.title").toString());
    }

    @Test
    public void bridgeServesTheNextDriverAfterOneHangsUp() throws Exception {
        AEEService.AEEBinder binder = start(storage(appConfig())).new AEEBinder();
        hangUp("www.jalvelia.aeedriverlib.hidserversocket");
        assertEquals("ACK X", binder.sendCommand("X"));
    }

    @Test
    public void missingConfigStartsNothing() throws Exception {
        // Two cases: a folder with no AEEConfig.xml, and an empty path.
        for (String path : new String[]{storage(null), ""}) {
            ShadowLog.clear();
            start(path);
            assertFalse(AEEService.active);
            assertTrue(ShadowLog.getLogsForTag(AEEService.TAG).stream()
                    .anyMatch(l -> l.msg.equals(app.getString(R.string.ConfigFileNotExist))));
            // The socket name can be bound here only if the service never took it.
            new LocalServerSocket("www.jalvelia.aeedriverlib.hidserversocket").close();
            assertTrue(DriverManager.INSTANCE.sendCommand("X").startsWith("EXCEPTION: "));
            // Destroyed inside the loop so the next start is a new service. controller is then set
            // to null so After skips it.
            controller.destroy();
        }
        // An empty path falls back to the app's Documents folder.
        assertEquals(app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath(),
                AEEService.serviceConfig.storeFolder);
        controller = null;
    }

    @Test
    public void stopFreesSocketPortAndForeground() throws Exception {
        AEEService service = start(storage(appConfig()));
        assertEquals("ACK X", service.new AEEBinder().sendCommand("X"));
        controller.destroy();
        // Destroying the service clears active and brings waitLock back to 0.
        assertFalse(AEEService.active);
        assertEquals(0, AEEService.waitLock.get());
        assertNull(shadowOf(service).getLastForegroundNotification());
        // Binding the socket name and port 15000 succeeds only if destroy released both.
        new LocalServerSocket("www.jalvelia.aeedriverlib.hidserversocket").close();
        new ServerSocket(15000).close();
        ShadowLog.clear();
        // A stop on a service that is already stopped must write nothing to the log. The log was
        // cleared first, so any line would come from this call.
        service.new AEEBinder().stopService();
        assertTrue(ShadowLog.getLogsForTag(AEEService.TAG).isEmpty());

        // The next start has its notification channel again.
        start(storage(appConfig()));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The second start in the same test must find the channel present again after the first
        // service was destroyed.
        assertNotNull(manager.getNotificationChannel("AEEDriverChannel"));
    }

    @Test
    public void driverNoticeShowsWhenDebuggable() throws Exception {
        // Sets the debuggable flag on this test's application only.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        start(storage(appConfig())).new AEEBinder().sendCommand("X");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // After a command opens the link, the notice with NOTIFICATION_NOTIFY_ID is titled "Device
        // link open".
        assertEquals("Device link open", shadowOf(manager).getNotification(ServiceNotificationManager.NOTIFICATION_NOTIFY_ID)
                .extras.getCharSequence("android.title").toString());
    }
}
