/*
 * Builds idle requests. Idle() makes a type 0xA1 query with request 2 and no data, while
 * getIdleConfigure makes a type 0x21 request 0xA that carries the speed as one data byte.
 */
package com.jalvelia.www.libhid;

public class HIDIdle extends HIDBase {
    private byte idleSpeed = 0;

    public byte getIdleSpeed() {
        return idleSpeed;
    }

    public void setIdleSpeed(byte idleSpeed) {
        this.idleSpeed = idleSpeed;
        //update transfer
        setTransferCount(1);
        setTransferData(new byte[]{idleSpeed});
    }

    protected HIDIdle(int reqType, byte idleSpeed) {
        super(reqType, reqType == 0x21 ? 0xA : 2, 0, 0);

        if (reqType != 0x21) {
            setTransferData(null);
            setTransferCount(0);
        } else setIdleSpeed(idleSpeed);
    }

    public @Override
    int getTransferValue() {
        // The 0x21 form packs the speed high and the report ID low, so speed 4 with ID 0 gives
        // 0x0400.
        return getREQType() != 0x21 ? getReportID() & 0xFF : (idleSpeed & 0xFF) << 8 | getReportID() & 0xFF;
    }

    public static HIDIdle Idle() {
        return new HIDIdle(0xA1, (byte) 0);
    }

    public static HIDIdle getIdleConfigure(byte idleSpeed) {
        return new HIDIdle(0x21, idleSpeed);
    }

}
