/*
 * Checks that AEEPairedData reads a pairing record from its XML map text. RECORD has a %s slot
 * just before </map>, where a test inserts the optional CurAPNum entry or nothing. When CurAPNum
 * is missing, ApNum's value is used for it.
 */
package www.jalvelia.aeedriverlib;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AEEPairedDataTest {
    private static final String RECORD = "<map>\n  <string name=\"AEEID\">A1</string>\n"
            + "  <string name=\"ApNum\">123456789</string>\n  <string name=\"PairedDate\">2026-01-02</string>\n%s</map>";

    @Test
    public void readsRecordWithCurAPNum() throws Exception {
        AEEPairedData data = new AEEPairedData();
        data.readConfig(String.format(RECORD, "  <string name=\"CurAPNum\">000000007</string>\n"));
        assertEquals("A1", data.getAEEID());
        assertEquals("123456789", data.getApNum());
        assertEquals("000000007", data.getCurAPNum());
        assertEquals("2026-01-02", data.getPairedDate());
        // AEEVersion is not in the record, so V1.01 is the value the class supplies itself.
        assertEquals("V1.01", data.getAEEVersion());
    }

    @Test
    public void missingCurAPNumTakesApNum() throws Exception {
        AEEPairedData data = new AEEPairedData();
        data.readConfig(String.format(RECORD, ""));
        assertEquals("123456789", data.getCurAPNum());
    }
}
