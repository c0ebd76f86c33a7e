/*
 * Builds protocol requests. Protocol() makes a type 0xA1 query with request 3 and no data, while
 * getProtocolConfigure makes a type 0x21 request 0xB that carries the protocol byte as data and as
 * the transfer value.
 */
package com.jalvelia.www.libhid;

public class HIDProtocol extends HIDBase {

    private byte protocol;

    public byte getProtocol() {
        return protocol;
    }

    /**
     * Even on a query instance this attaches one data byte.
     */
    public void setProtocol(byte protocol) {
        this.protocol = protocol;

        //update transfer
        setTransferCount(1);
        setTransferData(new byte[]{protocol});
    }

    public @Override
    int getTransferValue() {
        return getREQType() != 0x21 ? 0 : protocol;
    }

    protected HIDProtocol(int reqType, byte protocol) {
        super(reqType, reqType != 0x21 ? 3 : 0xB, 0, 0);

        if (reqType != 0x21) {
            setTransferData(null);
            setTransferCount(0);
        } else setProtocol(protocol);
    }

    public static HIDProtocol Protocol() {
        return new HIDProtocol(0xA1, (byte) 0);
    }

    public static HIDProtocol getProtocolConfigure(byte protocol) {
        return new HIDProtocol(0x21, protocol);
    }

}
