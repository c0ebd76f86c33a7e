/*
 * Stand-in for the USB HID device 0483:5750 behind AEEService's HID bridge: one HID interface
 * (class 3, subclass 0, protocol 0) with a bulk IN and a bulk OUT endpoint of 64-byte packets. It
 * reads HidItem's frames (frame number, big-endian length, payload; frame 0xFF ends a message) and
 * answers each whole message with a framed reply, "ACK " and the message.
 */
package standin.device;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class UsbHidDevice {
    static final int PACKET = 64;
    /**
     * Shared by every attached device and emptied by each attach, where each real device keeps its
     * own transfers.
     */
    private static final ByteArrayOutputStream message = new ByteArrayOutputStream();
    private static final BlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();

    private UsbHidDevice() {
    }

    /** Attaches the device, with or without the app's permission to use it. */
    public static UsbDevice attach(Context context, boolean permitted) {
        return attach(context, permitted, 0x0483, 0x5750);
    }

    /** Attaches the same device under other vendor and product IDs. */
    public static UsbDevice attach(Context context, boolean permitted, int vendorId, int productId) {
        UsbInterface hid = new UsbInterface(0, 0, "HID", UsbConstants.USB_CLASS_HID, 0, 0);
        hid.setEndpoints(new Parcelable[]{
                new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0),
                new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "HID", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{hid});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0,
                "stand-in", "HID device", "1.0", new UsbConfiguration[]{configuration}, "0001",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        synchronized (message) {
            message.reset();
        }
        replies.clear();
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    /** One bulk transfer: OUT hands the device a packet, IN takes its next one or -1 after the timeout. */
    static int transfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        // Only the direction is checked, not the endpoint's number, its device or the connection,
        // where Android sends each transfer to that endpoint of the connection's device.
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            take(buffer, length);
            return length;
        }
        try {
            byte[] packet = timeout > 0 ? replies.poll(timeout, TimeUnit.MILLISECONDS) : replies.take();
            if (packet == null) {
                return -1;
            }
            int n = Math.min(length, packet.length);
            System.arraycopy(packet, 0, buffer, 0, n);
            return n;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    private static void take(byte[] packet, int length) {
        int frame = packet[0] & 0xFF;
        int payload = Math.min((packet[1] & 0xFF) << 8 | (packet[2] & 0xFF), length - 3);
        synchronized (message) {
            if (frame == 0) {
                message.reset();
            }
            message.write(packet, 3, payload);
            if (frame == 0xFF) {
                queueReply(("ACK " + message.toString(StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
                message.reset();
            }
        }
    }

    private static void queueReply(byte[] reply) {
        int sent = 0;
        for (int frame = 0; sent < reply.length; frame++) {
            int len = Math.min(PACKET - 3, reply.length - sent);
            byte[] packet = new byte[PACKET];
            packet[0] = (byte) (sent + len == reply.length ? 0xFF : frame);
            packet[1] = (byte) (len >> 8);
            packet[2] = (byte) len;
            System.arraycopy(reply, sent, packet, 3, len);
            replies.add(packet);
            sent += len;
        }
    }
}
