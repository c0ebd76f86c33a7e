/*
 * Checks Config's XML map reading and writing through ServiceConfig. The tests cover a round trip
 * of set values, the defaults for missing keys, an unparseable number, and comments in the app's
 * built-in config text being skipped.
 */
package www.jalvelia.aeedriverlib;

import static org.junit.Assert.assertEquals;

import com.telteria.ptg.DriverManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    private static ServiceConfig read(String xml) {
        ServiceConfig config = new ServiceConfig();
        config.readConfig(new ByteArrayInputStream(xml.getBytes()));
        return config;
    }

    @Test
    public void writtenConfigReadsBack() {
        ServiceConfig written = new ServiceConfig();
        // The host includes <, >, & and parentheses, so writing must escape them and reading must
        // restore them.
        written.setAEEHost("dev<1>&(AA:BB)");
        written.setAEEPort("42");
        written.setAEEConnMode(Config.CONNMODE_BLUETOOTH);
        written.setListenPort(15001);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        written.writeConfig(out, ServiceConfig.class);

        ServiceConfig read = read(out.toString());
        assertEquals("dev<1>&(AA:BB)", read.getAEEHost());
        assertEquals("42", read.getAEEPort());
        assertEquals(Config.CONNMODE_BLUETOOTH, read.getAEEConnMode());
        assertEquals(15001, read.getListenPort());
    }

    @Test
    public void missingKeysGiveDefaultsAndBadNumberKeepsEarlierEntries() {
        // Only AEEPort is given, so every other value has to come from the defaults.
        ServiceConfig config = read("<map><string name=\"AEEPort\">9</string></map>");
        assertEquals("127.0.0.1", config.getAEEHost());
        assertEquals("9", config.getAEEPort());
        assertEquals(Config.CONNMODE_LAN, config.getAEEConnMode());
        assertEquals(35859, config.getBLEPort());

        // ListenPort holds "x", which is not a number. AEEHost, read before it, is kept, and
        // ListenPort stays at its default of 15000.
        config = read("<map><string name=\"AEEHost\">h</string><int name=\"ListenPort\">x</int>"
                + "<int name=\"AEEConnMode\">0</int></map>");
        assertEquals("h", config.getAEEHost());
        assertEquals(15000, config.getListenPort());
        assertEquals(Config.CONNMODE_LAN, config.getAEEConnMode());
    }

    @Test
    public void commentsInTheFileAreSkipped() {
        // DriverManager's private configText contains comments, and the expected result is HID
        // mode with host HIDCONN and port "0".
        ServiceConfig config = read(ReflectionHelpers.getStaticField(DriverManager.class, "configXml"));
        assertEquals(Config.CONNMODE_HID, config.getAEEConnMode());
        assertEquals(Config.HIDCONN, config.getAEEHost());
        assertEquals("0", config.getAEEPort());
    }
}
