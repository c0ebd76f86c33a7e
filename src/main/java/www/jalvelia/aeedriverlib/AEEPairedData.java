/*
 * Holds a pairing record as string fields with defaults, and readConfig fills it from an XML
 * string whose root element has children keyed by a name attribute. readConfig strips whitespace
 * text with removeAllTextNodes and collects name-to-text pairs in document order with
 * findChildNodeAttrTexts. It then copies the known names into fields, and fields absent from the
 * XML keep their current values.
 */
package www.jalvelia.aeedriverlib;

import android.text.TextUtils;

import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class AEEPairedData {
    final String TAG = "AEEPairedData";
    private String AEEEVersion = "V1.01";
    private String AEEID = "";
    /**
     * Nine zeros are the default for both counters; readConfig copies ApNum into curAPNum when no
     * CurAPNum entry is given.
     */
    private String ApNum = "000000000";
    private String curAPNum = "000000000";
    private String LocalID = "";
    private String PairedDate = "";

    public AEEPairedData() {
    }

    public String getAEEVersion() {
        return AEEEVersion;
    }

    public void setAEEVersion(String AEEVersion) {
        this.AEEEVersion = AEEVersion;
    }

    public String getAEEID() {
        return AEEID;
    }

    public void setAEEID(String AEEID) {
        this.AEEID = AEEID;
    }

    public String getCurAPNum() {
        return curAPNum;
    }

    public void setCurAPNum(String curAPNum) {
        this.curAPNum = curAPNum;
    }

    public String getApNum() {
        return ApNum;
    }

    public void setApNum(String apNum) {
        ApNum = apNum;
    }

    public String getLocalID() {
        return LocalID;
    }

    public void setLocalID(String localID) {
        LocalID = localID;
    }

    public String getPairedDate() {
        return PairedDate;
    }

    public void setPairedDate(String pairedDate) {
        PairedDate = pairedDate;
    }

    /**
     * Iterates from the last index down, so a removal leaves the indexes still to visit unchanged.
     * It only descends into children that have more than one child node, so an element like
     * <string name="LocalID">X</string> keeps its single text node, which holds its value.
     */
    void removeAllTextNodes(Node node) {
        for (int i = node.getChildNodes().getLength() - 1; i >= 0; i--) {
            Node n = node.getChildNodes().item(i);
            if (n.getNodeType() == Node.TEXT_NODE)
                node.removeChild(n);
            else {
                if (n.hasChildNodes() && n.getChildNodes().getLength() > 1)
                    removeAllTextNodes(n);
            }
        }
    }

    /**
     * Every child left after stripping must be an element carrying attr, or the chained calls
     * throw NullPointerException. A repeated name keeps its first position but takes the last
     * value; text is unescaped, so &amp; becomes &.
     */
    LinkedHashMap<String, String> findChildNodeAttrTexts(Node node, String attr) {
        LinkedHashMap<String, String> ret = new LinkedHashMap<>();
        removeAllTextNodes(node);
        int count = node.getChildNodes().getLength();
        for (int i = 0; i < count; i++) {
            Node n = node.getChildNodes().item(i);
            ret.put(n.getAttributes().getNamedItem(attr).getTextContent(),
                    StringEscapeUtils.unescapeXml(n.getTextContent()));
        }
        return ret;
    }

    public void readConfig(String xml) throws Exception {
        // Null or empty input returns at once and leaves every field as it was.
        if (TextUtils.isEmpty(xml))
            return;
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        try {
            // Makes the parser reject any DOCTYPE, so such input throws from parse; a parser
            // lacking the feature ignores the request.
            dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
            // not every parser supports this feature
        }
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        Document doc = dBuilder.parse(new InputSource(new StringReader(xml)));

        Node root = doc.getFirstChild();
        LinkedHashMap<String, String> items = findChildNodeAttrTexts(root, "name");
        for (Map.Entry<String, String> kv : items.entrySet()) {
            // Names outside these six are ignored and matching is case-sensitive: curAPNum is read
            // from CurAPNum, and the version from AEEEVersion.
            switch (kv.getKey()) {
                case "AEEID":
                    AEEID = kv.getValue();
                    break;
                case "AEEEVersion":
                    AEEEVersion = kv.getValue();
                    break;
                case "CurAPNum":
                    curAPNum = kv.getValue();
                    break;
                case "ApNum":
                    ApNum = kv.getValue();
                    break;
                case "LocalID":
                    LocalID = kv.getValue();
                    break;
                case "PairedDate":
                    PairedDate = kv.getValue();
                    break;
            }
        }
        // Example: XML with ApNum 123456789 and no CurAPNum sets curAPNum to 123456789; with
        // neither entry, it takes ApNum's current value.
        if (!items.containsKey("CurAPNum"))
            curAPNum = ApNum;
    }


}
