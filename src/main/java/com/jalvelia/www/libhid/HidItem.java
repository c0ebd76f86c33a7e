/*
 * Finds an attached USB device by vendor and product ID, claims its first interface of HID class,
 * subclass 0 and protocol 0 with at least two endpoints, and exchanges framed messages with it.
 * open() asks for permission if needed and waits up to 30 s. It then starts a reader thread that
 * rebuilds messages from packets into revStream, which readBuffer drains, and writeBuffer splits
 * outgoing data into packets. Each packet starts with a frame number and a big-endian payload
 * length. A broadcast receiver wakes the permission wait, closes on detach and reopens on
 * reattach. Set both IDs before open().
 */
package com.jalvelia.www.libhid;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.channels.NonWritableChannelException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class HidItem {
    final static String TAG = "HidItem";
    /**
     * Digit for each 4-bit value from 0 to 15, indexed by bufToHex.
     */
    final static char[] HEX_CHAR = {'0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    Thread threadReadData;
    /**
     * Volatile so the reader thread sees close() clearing it. The reader loop runs only while it
     * is true, and internalOpen returns at once while it is set.
     */
    private volatile boolean active;

    public boolean isActive() {
        return active;
    }

    protected void setActive(boolean active) {
        this.active = active;

    }

    /**
     * Stored as a short but masked with 0xFFFF before comparing, so an ID such as 0x8001, held as
     * a negative short, still matches.
     */
    private short productID;
    /**
     * Used both by the permission PendingIntent and by the receiver's filter, so the grant result
     * reaches mUsbReceiver.
     */
    private final static String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    protected UsbDevice mUsbDevice;

    public short getProductID() {
        return productID;
    }

    public void setProductID(short productID) {
        this.productID = productID;
    }

    private short vendorID;

    public short getVendorID() {
        return vendorID;
    }

    public void setVendorID(short vendorID) {
        this.vendorID = vendorID;
    }

    protected Context context;
    protected UsbManager usbManager;

    protected UsbDeviceConnection connection;
    //固定的报文头长度
    final int SFIXEDLEN = 3;
    /**
     * Completed messages, appended by the reader thread, drained by readBuffer and cleared by
     * clearInput. Every access locks on this stream.
     */
    final ByteArrayOutputStream revStream = new ByteArrayOutputStream();

    public Context getContext() {
        return context;
    }

    public UsbManager getUsbManager() {
        return usbManager;
    }

    /**
     * The forwarder itself is kept so finalize unregisters the same object that was registered.
     */
    private final BroadcastReceiver registeredReceiver;

    /**
     * The receiver registered here is unregistered in finalize, so it stays registered for the
     * whole life of this object. The context holds it only through a weak forwarder, so a
     * discarded item can be finalized.
     */
    public HidItem(Context context) {
        this.context = context;
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registeredReceiver = new WeakReceiver(mUsbReceiver);
        context.registerReceiver(registeredReceiver, filter);

    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (context != null) {
            context.unregisterReceiver(registeredReceiver);
        }
    }

    /**
     * Does nothing unless open or holding a connection. The endpoints are cleared first, so the
     * reader loop idles instead of using them. The interface is released before the connection is
     * closed.
     */
    public void close() {
        try {
            if (!active && connection == null)  return;
            epRead = null;
            epWrite = null;
            if (threadReadData != null && threadReadData.isAlive()) {
                try {
                    // Interrupting ends the reader loop at its next check, but a read already in
                    // progress can still run for up to its 200 ms timeout.
                    threadReadData.interrupt();
                    threadReadData = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            synchronized (connection) {
                if (connection != null) {
                    if (usbInterface != null) {
                        synchronized (usbInterface) {
                            connection.releaseInterface(usbInterface);
                            usbInterface = null;
                        }
                    }
                    mUsbDevice = null;
                    connection.close();
                    connection = null;
                }
            }
            //设为空闲
            active = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With tryPermit true the caller blocks until the permission broadcast or a 30 s timeout. With
     * false the request is only sent, so without an earlier grant the check below throws
     * SecurityException.
     */
    private void internalOpen(boolean tryPermit) throws Exception {
        if (active) return;
        mUsbDevice = findDevice(usbManager, productID, vendorID);
        if (mUsbDevice == null) {
            throw new DeviceNotFoundException();
        }
        if (!usbManager.hasPermission(mUsbDevice)) {
            // 没有权限询问用户是否授予权限
            Log.i(TAG, "Request USB permittions...");
            // From API level S onward a PendingIntent needs a mutability flag, so FLAG_IMMUTABLE
            // is passed there and no flag before.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION),
                    android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0);
            usbManager.requestPermission(mUsbDevice, pendingIntent);
            if (tryPermit) {
                Log.i(TAG, "Waitfor USB permittions...");
                // The helper waits on this item, which mUsbReceiver notifies when the permission
                // result arrives, and join keeps the caller blocked for that span.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            synchronized (HidItem.this) {
                                HidItem.this.wait(30000); //最多等待30秒
                                Log.d(TAG, "USB permittion Checked");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                thread.start();
                thread.join();
            }
        }
        // Fails when the wait ended without a grant, as after a denial or the 30 s timeout.
        if (!usbManager.hasPermission(mUsbDevice)) {
            throw new SecurityException();
        }

        usbInterface = null;
        int ifCount = mUsbDevice.getInterfaceCount();
        for (int ifIndex = 0; ifIndex < ifCount; ifIndex++) {
            UsbInterface ui = mUsbDevice.getInterface(ifIndex);
            if (ui.getInterfaceClass() == UsbConstants.USB_CLASS_HID
                    && ui.getInterfaceSubclass() == 0
                    && ui.getInterfaceProtocol() == 0
                    && ui.getEndpointCount() >= 2) {
                usbInterface = ui;
                break;
            }
        }
        if (usbInterface == null) {
            throw new DeviceNotFoundException("Cannot find Interface!");
        }
        connection = usbManager.openDevice(mUsbDevice);
        if (connection == null) {
            throw new DeviceNotFoundException("Cannot Open Device");
        }
        // Passing force true lets the claim detach a kernel driver that holds the interface. On
        // failure the connection is closed directly, since nothing else is set up yet.
        if (!connection.claimInterface(usbInterface, true)) {
            connection.close();
            connection = null;
            throw new Exception("Cannot Open Device, claimInterface fail");
        }
        epRead = findEndPoint(usbInterface, false);
        if (epRead == null) {
            // Here close() releases the interface and connection: active is still false, but the
            // connection is set, so it does not return early.
            this.close();
            throw new Exception("Cannot Open Device, Non Readable Channel");
        }
        epWrite = findEndPoint(usbInterface, true);
        if (epWrite == null) {
            this.close();
            throw new Exception("Cannot Open Device, Non Writeable Channel");
        }
        threadReadData = new Thread(new Runnable() {
            @Override
            public void run() {
                ByteArrayOutputStream streamFrame = new ByteArrayOutputStream();
                int bufLen = 0;
                byte[] buf = null;
                // Exits once close() clears active or interrupts the thread.
                while (active && !Thread.interrupted()) {
                    try {
                        if (epRead == null) {
                            Log.e(TAG, "epRead NULL");
                            _sleep(50);
                            continue;
                        }
                        bufLen = epRead.getMaxPacketSize();
                        if (buf == null || bufLen != buf.length)
                            buf = new byte[bufLen];
                        //清空缓冲区
                        Arrays.fill(buf, (byte) 0);
                        // The 200 ms timeout keeps the loop coming back to check active. A result
                        // of -1 is not logged.
                        bufLen = connection.bulkTransfer(epRead, buf, buf.length, 200);
                        if (bufLen >= 0)
                            Log.d(TAG, String.format("[LibHID]Recv%d: %s", bufLen, bufToHex(buf, 0, bufLen, ' ')));
                        else if (bufLen != -1)
                            Log.d(TAG, String.format("[LibHID]Recv%d", bufLen));
                        // A read of three bytes or fewer holds at most a header, so it is skipped.
                        if (bufLen <= SFIXEDLEN) continue; //没有接收到数据
                        //解析报文
                        int FrameNO = buf[0] & 0xFF;    //帧序号
                        // Big-endian length: header bytes 0x00 0x3C give 60 payload bytes.
                        int FrameLen = (buf[1] & 0xFF) << 8 | (buf[2] & 0xFF);    //帧数据长度
                        // A packet whose stated length exceeds what arrived is dropped without
                        // touching the partial message.
                        if ((FrameLen + SFIXEDLEN) <= bufLen) {
                            // Frame 0 discards any unfinished message before appending, and other
                            // numbers just append.
                            if (FrameNO == 0)
                                streamFrame.reset();   //开始接收新帧
                            streamFrame.write(buf, SFIXEDLEN, FrameLen);
                            // A message of one packet carries 0xFF alone, which appends to the
                            // empty buffer left by the previous reset.
                            if (FrameNO == 0xFF) {    //帧接收完成
                                synchronized (revStream) {
                                    revStream.write(streamFrame.toByteArray(), 0, streamFrame.size());
                                }
                                streamFrame.reset();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        active = true;
        threadReadData.start();
    }

    public void open() throws Exception {
        internalOpen(true);
    }

    void _sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 格式化字节数据到十六进制字符串。
     * @param data 数据缓冲区
     * @param offset 起始位置
     * @param len 待格式化的长度
     * @param delimiter 分隔符
     */
    public static String bufToHex(byte[] data, int offset, int len, char delimiter) {
        // Returns an empty string for zero or negative len; otherwise offset+len must not exceed
        // data.length.
        if(len <= 0)
            return "";
        // Each byte takes three characters, trailing delimiter included: {0x0A, 0xFF} with ' '
        // gives "0A FF ", and a zero char gives "0AFF".
        if (delimiter != 0) {
            char[] chs = new char[len * 3];
            for (int i = 0; i < len; i++) {
                int v = data[i + offset] & 0xFF;
                chs[i * 3] = HEX_CHAR[(v >>> 4) & 0x0F];
                chs[i * 3 + 1] = HEX_CHAR[v & 0x0F];
                chs[i * 3 + 2] = delimiter;
            }
            return new String(chs);
        }
        char[] chs = new char[len * 2];
        for (int i = 0; i < len; i++) {
            int v = data[i + offset] & 0xFF;
            chs[i * 2] = HEX_CHAR[(v >>> 4) & 0x0F];
            chs[i * 2 + 1] = HEX_CHAR[v & 0x0F];
        }
        return new String(chs);
    }

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Wakes the waiting open whether permission was granted or denied, and internalOpen
            // checks the result itself.
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (HidItem.this) {
                    HidItem.this.notify();
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                // On detach the item closes only if it is open and the device's IDs match.
                UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                //处理设备拔出
                if (active
                        && dev.getVendorId() == (vendorID & 0xFFFF)
                        && dev.getProductId() == (productID & 0xFFFF))
                    close();
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // A matching reattach reopens without waiting. An already open item returns at
                // once, and without permission a request is sent while this attempt fails and is
                // printed.
                if (dev.getVendorId() == (vendorID & 0xFFFF)
                        && dev.getProductId() == (productID & 0xFFFF)) {
                    //处理设备重插(申请权限)
                    try {
                        internalOpen(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    };

    /**
     * Hands each broadcast to the item's receiver while the item is still in use.
     */
    private static class WeakReceiver extends BroadcastReceiver {
        private final WeakReference<BroadcastReceiver> receiver;

        WeakReceiver(BroadcastReceiver receiver) {
            // Only a weak reference is held, but the item keeps mUsbReceiver strongly, so the
            // target lives as long as the item does.
            this.receiver = new WeakReference<>(receiver);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            BroadcastReceiver target = receiver.get();
            // Once the item has been collected the target is gone and the broadcast is ignored.
            if (target != null)
                target.onReceive(context, intent);
        }
    }

    protected UsbInterface usbInterface = null;
    protected UsbEndpoint epRead, epWrite;

    /**
     * Returns the first bulk endpoint in the wanted direction, else the first endpoint of another
     * type in that direction, else null.
     */
    UsbEndpoint findEndPoint(UsbInterface ui, boolean write) {
        int dir = write ? UsbConstants.USB_DIR_OUT : UsbConstants.USB_DIR_IN;
        List<UsbEndpoint> eps = new ArrayList<>();
        int epCount = ui.getEndpointCount();
        for (int i = 0; i < epCount; i++) {
            UsbEndpoint ep = ui.getEndpoint(i);
            if (ep.getDirection() != dir) continue;
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK)
                return ep;
            else eps.add(ep);
        }
        return eps.size() <= 0 ? null : eps.get(0);
    }

    public boolean writeBuffer(byte[] data, int offset, int length) throws Exception {
        if (epWrite == null) {
            throw new NonWritableChannelException();
        }
        int bufLen = epWrite.getMaxPacketSize();
        byte[] buf = new byte[bufLen];
        int FrameNO = 0;
        // Zero length sends nothing and returns true.
        while (length > 0) {
            // Payload per packet is the packet size less the header, so 64-byte packets carry 61.
            // For 130 bytes the frames are 0 (61), 1 (61) and 0xFF (8).
            int FrameLen = bufLen - SFIXEDLEN;
            if (FrameLen >= length) {
                FrameNO = 0xFF;
                FrameLen = length;
            }
            buf[0] = (byte) FrameNO;
            buf[1] = (byte) ((FrameLen >>> 8) & 0xFF);
            buf[2] = (byte) (FrameLen & 0xFF);
            System.arraycopy(data, offset, buf, SFIXEDLEN, FrameLen);
            // The whole buffer is always sent. Bytes past the payload may be left over from an
            // earlier chunk, and the reader's header length skips them.
            int progress = connection.bulkTransfer(epWrite, buf, buf.length, 0);
            // A failed packet throws after the earlier packets of the message have already gone
            // out.
            if (progress <= 0) {
                throw new IOException();
            }
            length -= FrameLen;
            offset += FrameLen;
            FrameNO = (byte) (FrameNO + 1);
        }
        return true;
    }

    public void clearInput() {
        synchronized (revStream) {
            revStream.reset();
        }
    }

    /**
     * Does not block: it moves all bytes received so far into dest and returns their count, 0 when
     * there are none, without keeping message boundaries.
     */
    public int readBuffer(ByteArrayOutputStream dest, int ms) throws IOException {

        synchronized (revStream) {
            int revCount = revStream.size();
            if (revCount > 0) {
                dest.write(revStream.toByteArray(), 0, revCount);
                revStream.reset();
            }
            return revCount;
        }
    }

    /**
     * Returns the first matching device in the map's iteration order, or null when none matches.
     */
    public static UsbDevice findDevice(UsbManager um, short product_id, short vendor_id) {
        HashMap<String, UsbDevice> deviceList = um.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        UsbDevice result = null;
        while (deviceIterator.hasNext()) {
            UsbDevice dev = deviceIterator.next();
            if (dev.getVendorId() != (vendor_id & 0xFFFF)
                    || dev.getProductId() != (product_id & 0xFFFF)) continue;
            result = dev;
            break;
        }
        return result;
    }

}
