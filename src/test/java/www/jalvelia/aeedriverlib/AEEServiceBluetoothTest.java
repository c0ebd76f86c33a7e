/*
 * Runs AEEService against the device ShadowBluetoothAeeDevice.pair bonds, which answers each
 * command with "ACK " and the command. bind writes a config with AEEConnMode 3 and the given host,
 * creates the service and calls onBind directly; the After method unbinds and destroys whatever a
 * test left bound. The tests cover a dropped link, a driver hanging up on the local bridge socket,
 * a missing BLUETOOTH_CONNECT permission, BlueToothConnectHelper's three tries, a host naming no
 * bonded device, and how quickly unbind returns.
 */
package www.jalvelia.aeedriverlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.LocalServerSocket;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.time.Duration;
import java.time.Instant;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;

import standin.device.ShadowBluetoothAeeDevice;

@RunWith(RobolectricTestRunner.class)
public class AEEServiceBluetoothTest {
    /**
     * The host text is the device name followed by its address in parentheses, matching the device
     * paired below.
     */
    private static final String HOST = "AEE(00:11:22:33:44:55)";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A field initializer, so each test pairs a fresh device.
     */
    private final BluetoothDevice device = ShadowBluetoothAeeDevice.pair(app, "AEE", "00:11:22:33:44:55");
    private ServiceController<AEEService> controller;

    @After
    public void unbind() {
        // Tests that clean up themselves set controller to null, so this skips them and nothing is
        // unbound twice.
        if (controller != null) {
            controller.unbind().destroy();
        }
    }

    private AEEService.AEEBinder bind(String host) throws Exception {
        String storage = AEEServiceTest.storage(
                "<map><int name=\"AEEConnMode\">3</int><string name=\"AEEHost\">" + host + "</string></map>");
        Intent intent = new Intent(app, AEEService.class).putExtra(AEEService.STORAGE_PATH, storage);
        // Only create is run, not startCommand, so the service starts its work through the bind.
        controller = Robolectric.buildService(AEEService.class, intent).create();
        return (AEEService.AEEBinder) controller.get().onBind(intent);
    }

    @Test
    public void commandsReachTheDeviceAndOutliveADroppedLink() throws Exception {
        AEEService.AEEBinder binder = bind(HOST);
        assertEquals("ACK X", binder.sendCommand("X"));
        ((ShadowBluetoothAeeDevice) Shadow.extract(device)).dropLink();
        assertEquals("ACK Y", binder.sendCommand("Y"));
        // After that, an explicit rebuild of the socket must also succeed.
        assertTrue(binder.reCreateBLESocket(1000));
    }

    @Test
    public void bridgeServesTheNextDriverAfterOneHangsUp() throws Exception {
        AEEService.AEEBinder binder = bind(HOST);
        // The bridge must keep accepting after a driver connects and closes without sending
        // anything.
        AEEServiceTest.hangUp("www.jalvelia.aeedriverlib.serversocket");
        assertEquals("ACK X", binder.sendCommand("X"));
    }

    @Test
    public void missingConnectPermissionStartsNothing() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // The log is cleared so the search below only sees this bind's lines.
        ShadowLog.clear();
        bind(HOST);
        assertFalse(AEEService.active);
        // The expected line is the string resource, a colon, and the permission name.
        assertTrue(ShadowLog.getLogsForTag(AEEService.TAG).stream().anyMatch(l -> l.msg.equals(
                app.getString(R.string.NoBlueToothPermittions) + ":" + Manifest.permission.BLUETOOTH_CONNECT)));
        // Both the socket name and port 15000 can be taken here only if the service never bound
        // them, which shows that nothing was started.
        new LocalServerSocket("www.jalvelia.aeedriverlib.serversocket").close();
        new ServerSocket(15000).close();
    }

    @Test
    public void connectFailsWhileInactiveAndAfterThreeRefusedTries() {
        // While AEEService.active is false, connect throws before any try is made.
        assertThrows(ConnectException.class, () -> BlueToothConnectHelper.connect(device));
        ((ShadowBluetoothAeeDevice) Shadow.extract(device)).setAccepting(false);
        ShadowLog.clear();
        // active is static, so it is set back in finally to keep other tests unaffected.
        AEEService.active = true;
        try {
            assertThrows(ConnectException.class, () -> BlueToothConnectHelper.connect(device));
        } finally {
            AEEService.active = false;
        }
        // Exactly three "Could not connect" lines means three refused tries before the exception
        // was thrown.
        assertEquals(3, ShadowLog.getLogsForTag("AEEService-BTConnHelper").stream()
                .filter(l -> l.msg.startsWith("Could not connect")).count());
    }

    @Test
    public void hostNamingNoBondedDeviceGetsTheDriversError() throws Exception {
        // The command still returns the driver's own error text rather than an exception text, as
        // the expected value shows.
        assertEquals("ERROR: no answer from the device", bind("Other(00:00:00:00:00:01)").sendCommand("X"));
    }

    @Test
    public void unbindWithTheLinkUpEndsPromptly() throws Exception {
        assertEquals("ACK X", bind(HOST).sendCommand("X"));
        Instant start = Instant.now();
        // Unbind with the link up must return within 2 s, leave waitLock at 0 and close the
        // connection.
        controller.unbind();
        assertTrue(Duration.between(start, Instant.now()).toMillis() < 2000);
        assertEquals(0, AEEService.waitLock.get());
        assertFalse(BlueToothConnectHelper.isConnected(device));
        controller.destroy();
        // Already destroyed, so controller is set to null to keep After from unbinding again.
        controller = null;
    }
}
