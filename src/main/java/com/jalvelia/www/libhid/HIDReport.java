/*
 * Builds report requests in modes 1, 2 and 3, which the factories name input, output and feature.
 * Type 0xA1 gets request 1 and type 0x21 gets request 9. Nothing here sets transfer data, so it
 * stays null with count 0 unless a caller sets it.
 */
package com.jalvelia.www.libhid;

public class HIDReport extends HIDBase {

    private byte reportMode;

    public byte getReportMode() {
        return reportMode;
    }

    protected void setReportMode(byte reportMode) {
        this.reportMode = reportMode;
    }

    public @Override
    int getTransferValue() {
        // Feature mode with report ID 5 gives 3 << 8 | 5 = 0x0305.
        return reportMode << 8 | getReportID() & 0xFF;
    }

    protected HIDReport(int reqType, byte reportMode) {
        super(reqType, reqType != 0x21 ? 1 : 9, 0, 0);
        this.reportMode = reportMode;
    }

    public static HIDReport OutputReport() {
        return new HIDReport(0xA1, (byte) 2);
    }

    public static HIDReport InputReport() {
        return new HIDReport(0xA1, (byte) 1);
    }

    public static HIDReport FeatureReport() {
        return new HIDReport(0xA1, (byte) 3);
    }

    public static HIDReport OutputConfigureReport() {
        return new HIDReport(0x21, (byte) 2);
    }

    public static HIDReport InputConfigureReport() {
        return new HIDReport(0x21, (byte) 1);
    }

    public static HIDReport FeatureConfigureReport() {
        return new HIDReport(0x21, (byte) 3);
    }
}
