/*
 * Stand-in for the USB HID device's end of a connection (see UsbHidDevice): unlike Robolectric's
 * stock connection, a bulk transfer honours the endpoint's direction.
 */
package standin.device;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class ShadowHidDeviceConnection extends ShadowUsbDeviceConnection {
    @Override
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return UsbHidDevice.transfer(endpoint, buffer, length, timeout);
    }
}
