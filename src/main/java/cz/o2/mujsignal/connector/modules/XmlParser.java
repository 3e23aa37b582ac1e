/*
 * Reads the text of the first element with a given tag name anywhere in a DOM document. A missing
 * element throws TagNotFoundException, while an element with no children yields null.
 */
package cz.o2.mujsignal.connector.modules;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class XmlParser {

    private XmlParser() {
    }

    public static String getTagValue(Document document, String tagName) throws TagNotFoundException {
        String tagValue = null;
        // A null document or tag name returns null without throwing.
        if (tagName != null && document != null) {
            NodeList tags = document.getElementsByTagName(tagName);
            if (tags != null && tags.getLength() != 0) {
                Node firstTag = tags.item(0);
                if (firstTag != null && firstTag.hasChildNodes()) {
                    // Only the first child's value is returned: for <a>x<b/>y</a> it gives "x",
                    // and an element as first child gives null.
                    tagValue = firstTag.getFirstChild().getNodeValue();
                }
            } else throw new TagNotFoundException();
        }
        return tagValue;
    }

    public static class TagNotFoundException extends Exception {
    }

}
