package www.jalvelia.aeedriverlib;

import java.util.LinkedHashMap;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Node;

class XmlHelper {
    /**
     * Walks backwards so removals do not shift pending indexes. Comments go with the text nodes, as
     * they carry no name attribute. An element with a single child keeps its text.
     */
    public static void removeAllTextNodes(Node node) {
        for (int i = node.getChildNodes().getLength() - 1; i >= 0; i--) {
            Node n = node.getChildNodes().item(i);
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.COMMENT_NODE)
                node.removeChild(n);
            else {
                if (n.hasChildNodes() && n.getChildNodes().getLength() > 1)
                    removeAllTextNodes(n);
            }
        }
    }

    /**
     * Every child must be an element with the attribute. A repeated key keeps its first position
     * with the last value.
     */
    public static LinkedHashMap<String, String> findChildNodeAttrTexts(Node node, String attr) {
        LinkedHashMap<String, String> ret = new LinkedHashMap<>();
        removeAllTextNodes(node);
        int count = node.getChildNodes().getLength();
        for (int i = 0; i < count; i++) {
            Node n = node.getChildNodes().item(i);
            ret.put(n.getAttributes().getNamedItem(attr).getTextContent(), StringEscapeUtils.unescapeXml(n.getTextContent()));
        }
        return ret;
    }

}
