/*
 * Exercises HidItem under Robolectric against the device UsbHidDevice.attach adds, which answers
 * each message with "ACK " and the message. A test opens the item, writes, polls for the reply,
 * and then delivers USB detach and attach broadcasts, checking isActive after each one. Other
 * tests cover vendor and product ids that turn negative as shorts, the receiver being dropped once
 * an item is garbage-collected, and an open that blocks until a permission answer arrives.
 */
package com.jalvelia.www.libhid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.device.UsbHidDevice;

@RunWith(RobolectricTestRunner.class)
public class HidItemTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The first test opens successfully with these ids after attach(app, true), so they match the
     * ids that call gives the device.
     */
    private HidItem item() {
        HidItem item = new HidItem(app);
        item.setVendorID((short) 0x0483);
        item.setProductID((short) 0x5750);
        return item;
    }

    private void broadcast(String action, UsbDevice device) {
        // Receivers run on the main looper, so it is idled here; without that, the broadcast would
        // not be handled before the next assertion.
        app.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void writesFramesReadsMessagesAndFollowsDetachAndAttach() throws Exception {
        UsbDevice device = UsbHidDevice.attach(app, true);
        HidItem item = item();
        item.open();
        // A 100-byte repeated pattern, so a lost or reordered chunk would change the reply.
        byte[] message = "0123456789".repeat(10).getBytes();
        assertTrue(item.writeBuffer(message, 0, message.length));
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        // The reply arrives asynchronously. readBuffer returns 0 while nothing has been read, so
        // this polls up to 100 times at 20 ms, about 2 s, before the assertion.
        for (int i = 0; i < 100 && item.readBuffer(reply, 0) == 0; i++) {
            Thread.sleep(20);
        }
        assertEquals("ACK " + new String(message), reply.toString());

        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, device);
        assertFalse(item.isActive());
        // Re-attaching the same device makes the item active again without another open.
        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, device);
        assertTrue(item.isActive());
        item.close();
    }

    @Test
    public void idsFrom0x8000FindTheDeviceAndFollowItsDetach() throws Exception {
        // 0x8086 is 32902, which becomes -32634 as a short, and 0xC0DE becomes -16162. The item
        // must still match the device, so the comparison has to treat the ids as unsigned.
        UsbDevice device = UsbHidDevice.attach(app, true, 0x8086, 0xC0DE);
        HidItem item = new HidItem(app);
        item.setVendorID((short) 0x8086);
        item.setProductID((short) 0xC0DE);
        item.open();
        assertTrue(item.isActive());
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, device);
        assertFalse(item.isActive());
    }

    @Test
    public void discardedItemUnregistersItsReceiver() throws Exception {
        int before = shadowOf(app).getRegisteredReceivers().size();
        // The item is created and dropped at once. Its receiver goes away only when the item is
        // collected, so the loop forces garbage collection and finalization until the count falls
        // back.
        item();
        for (int i = 0; i < 100 && shadowOf(app).getRegisteredReceivers().size() > before; i++) {
            System.gc();
            System.runFinalization();
        }
        assertEquals(before, shadowOf(app).getRegisteredReceivers().size());
    }

    @Test
    public void openWithoutPermissionFailsOnceAnswered() throws Exception {
        // false attaches the device without USB permission.
        UsbHidDevice.attach(app, false);
        HidItem item = item();
        // open blocks until a permission answer arrives, so it runs on another thread and returns
        // its exception instead of throwing it.
        CompletableFuture<Exception> opened = CompletableFuture.supplyAsync(() -> {
            try {
                item.open();
                return null;
            } catch (Exception e) {
                return e;
            }
        });
        while (!opened.isDone()) {
            // The main thread keeps sending the permission action, with no device extra, and idles
            // the looper until open returns. A single broadcast could come before open is waiting
            // for it.
            broadcast("com.android.example.USB_PERMISSION", null);
            Thread.sleep(20);
        }
        assertTrue(opened.get(1, TimeUnit.SECONDS) instanceof SecurityException);
        assertFalse(item.isActive());
    }
}
