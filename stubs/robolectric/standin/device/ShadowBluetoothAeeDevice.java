/*
 * Stand-in for the Bluetooth device behind AEEService's Bluetooth bridge: a bonded device with a
 * name and address, reached over RFCOMM. Unlike Robolectric's stock device, every connect gets a
 * fresh socket (the stock one can't connect again once closed), and the device reports connected
 * while its socket is. It answers each message it reads with "ACK " and the message, from a thread
 * that stays alive while its socket does (the socket's streams are pipes).
 */
package standin.device;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

@Implements(BluetoothDevice.class)
public class ShadowBluetoothAeeDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice device;
    private volatile BluetoothSocket socket;
    private boolean accepting = true;

    /** Bonds the device to the enabled adapter and grants the app the permissions AEEService checks. */
    public static BluetoothDevice pair(Application app, String name, String address) {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        ShadowBluetoothAeeDevice shadow = Shadow.extract(device);
        shadow.setName(name);
        // Replaces the bonded set, so pairing another device unbonds this one, where a real
        // adapter keeps every bond.
        shadowOf(adapter).setBondedDevices(Set.of(device));
        return device;
    }

    /** A device that never accepts fails every connect. */
    public void setAccepting(boolean accepting) {
        this.accepting = accepting;
    }

    /** The device drops its end of the link. */
    public void dropLink() throws IOException {
        socket.close();
    }

    @Override
    @Implementation
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        // The UUID is ignored, so any UUID reaches the same answering thread, where a real
        // device's connect fails for a UUID it does not serve.
        BluetoothSocket fresh = Shadow.newInstanceOf(BluetoothSocket.class);
        ReflectionHelpers.setField(fresh, "mDevice", device);
        if (!accepting) {
            // Robolectric's socket fails its connect once closed, with this exception.
            shadowOf(fresh).setConnectException(new IOException("Connection refused by the device"));
            try {
                fresh.close();
            } catch (IOException ignored) {
                // the stock socket's close does not fail
            }
            return fresh;
        }
        socket = fresh;
        Thread answering = new Thread(() -> answer(fresh), "bluetooth-device");
        answering.setDaemon(true);
        answering.start();
        return fresh;
    }

    @Override
    @Implementation
    protected boolean isConnected() {
        // Only the newest accepted socket counts, so creating one hides an older open link, where
        // Android reports the device's ACL connection however many sockets use it.
        BluetoothSocket current = socket;
        return current != null && current.isConnected();
    }

    private void answer(BluetoothSocket link) {
        InputStream in = shadowOf(link).getOutputStreamSink();
        OutputStream out = shadowOf(link).getInputStreamFeeder();
        byte[] buf = new byte[1024];
        boolean connected = false;
        try {
            // Until the app connects this socket, or while it stays open.
            while (link.isConnected() || (!connected && link == socket)) {
                connected |= link.isConnected();
                if (in.available() > 0) {
                    int n = in.read(buf);
                    out.write(("ACK " + new String(buf, 0, n, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
                    out.flush();
                } else {
                    Thread.sleep(10);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the link is gone
        }
    }
}
