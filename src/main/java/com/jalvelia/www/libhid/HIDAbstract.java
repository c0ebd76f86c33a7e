/*
 * Subclasses each describe one HID control transfer. In every subclass HIDRequestTest covers, the
 * count equals the payload's length, or is zero when the payload is null.
 */
package com.jalvelia.www.libhid;

/**
 * The values a HID class control request is sent with.
 */
public abstract class HIDAbstract {
    public abstract int getREQType();

    public abstract int getRequest();

    public abstract int getIndex();

    public abstract byte[] getTransferData();

    public abstract int getTransferCount();

    public abstract int getTransferValue();
}
