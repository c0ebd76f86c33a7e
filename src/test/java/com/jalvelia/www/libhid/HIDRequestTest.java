/*
 * Checks each HID class request against fixed numbers. The request type is 0xA1 for device-to-host
 * class requests to an interface and 0x21 for host-to-device ones. The request codes are 1 for
 * GET_REPORT, 2 and 3 for GET_IDLE and GET_PROTOCOL, and 9, 0xA and 0xB for their SET forms.
 */
package com.jalvelia.www.libhid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class HIDRequestTest {
    /**
     * The index is always expected to be 0. The count is derived from the payload, so a null
     * payload means no data stage and a count of 0.
     */
    private static void assertRequest(HIDAbstract r, int type, int request, int value, byte[] data) {
        assertEquals(type, r.getREQType());
        assertEquals(request, r.getRequest());
        assertEquals(value, r.getTransferValue());
        assertEquals(0, r.getIndex());
        assertArrayEquals(data, r.getTransferData());
        assertEquals(data == null ? 0 : data.length, r.getTransferCount());
    }

    @Test
    public void queryFormsCarryNoPayload() {
        assertRequest(HIDIdle.Idle(), 0xA1, 2, 0, null);
        assertRequest(HIDProtocol.Protocol(), 0xA1, 3, 0, null);
        // 0x0100 puts report type 1 (input) in the high byte and report ID 0 in the low byte.
        assertRequest(HIDReport.InputReport(), 0xA1, 1, 0x0100, null);
    }

    @Test
    public void configureFormsCarryTheirValue() {
        // SET_IDLE carries the duration in the high byte: 4 becomes 0x0400.
        assertRequest(HIDIdle.getIdleConfigure((byte) 4), 0x21, 0xA, 0x0400, new byte[]{4});
        assertRequest(HIDProtocol.getProtocolConfigure((byte) 1), 0x21, 0xB, 1, new byte[]{1});
        HIDReport feature = HIDReport.FeatureConfigureReport();
        feature.setReportID((byte) 4);
        // A feature report puts type 3 in the high byte and the ID in the low byte, so ID 4 gives
        // 0x0304. This request sends no payload, so its count is 0.
        assertRequest(feature, 0x21, 9, 0x0304, null);
        // IDs and speeds from 128 up are not sign-extended into the high byte.
        feature.setReportID((byte) 0x85);
        // (byte) 0x85 is -123. Without masking to 0xFF it would widen to 0xFFFFFF85, and OR-ing
        // with 0x0300 would not give 0x0385.
        assertRequest(feature, 0x21, 9, 0x0385, null);
        // (byte) 0x80 is -128. It must be masked to 0x80 before the shift to give 0x8000.
        assertRequest(HIDIdle.getIdleConfigure((byte) 0x80), 0x21, 0xA, 0x8000, new byte[]{(byte) 0x80});
    }
}
