/*
 * A checked exception, so any method that throws it makes its callers catch or declare it; the
 * message is optional.
 */
package com.jalvelia.www.libhid;

/**
 * Thrown when the device, its HID interface or its connection can't be had.
 */
public class DeviceNotFoundException extends Exception {
    public DeviceNotFoundException() {
        super();
    }

    public DeviceNotFoundException(String message) {
        super(message);
    }
}
