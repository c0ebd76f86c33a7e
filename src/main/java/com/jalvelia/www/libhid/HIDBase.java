/*
 * Holds the parameters of one control request: request type, request code, report ID and interface
 * index, plus an optional data buffer and byte count for the transfer. Subclasses choose the
 * request code from the request type in their constructors. They override getTransferValue to pack
 * their own fields, and this base returns 0.
 */
package com.jalvelia.www.libhid;

public class HIDBase extends HIDAbstract {
    private int reqType;
    private int request;
    private byte reportID;
    private int interfaceIndex;

    public @Override
    int getREQType() {
        return reqType;
    }

    protected void setReqType(int reqType) {
        this.reqType = reqType;
    }

    public @Override
    int getRequest() {
        return request;
    }

    protected void setRequest(int request) {
        this.request = request;
    }

    public byte getReportID() {
        return reportID;
    }

    public void setReportID(byte reportID) {
        this.reportID = reportID;
    }

    public void setIndex(int index) {
        this.interfaceIndex = index;
    }

    public @Override
    int getIndex() {
        return interfaceIndex;
    }

    //constructors
    public HIDBase(int reqType, int request, int reportID, int interfaceIndex) {
        this.reqType = reqType;
        this.request = request;
        // Only the low 8 bits of reportID are kept, so 0x105 is stored as 0x05.
        this.reportID = (byte) reportID;
        this.interfaceIndex = (byte) interfaceIndex;
    }

    //Transfers
    byte[] transferData = null;
    private int transferCount;

    public void setTransferData(byte[] transferData) {
        this.transferData = transferData;
    }

    public @Override
    byte[] getTransferData() {
        return transferData;
    }

    public void setTransferCount(int count) {
        transferCount = count;
    }

    public @Override
    int getTransferCount() {
        return transferCount;
    }

    public @Override
    //always return 0 unless overwritten
    int getTransferValue() {
        return 0;
    }
}
