/*
 * Builds an immutable device description from a parsed XML response by reading the devicename,
 * classify and productfamily tags through XmlParser. fromResponse returns null for a null
 * document, and also when any of the three tags is absent, printing the stack trace in that case.
 */
package cz.o2.mujsignal.connector.huawei.model;

import cz.o2.mujsignal.connector.modules.XmlParser;

import org.w3c.dom.Document;

public class BasicDeviceInfo {

    public final String name;
    public final String type;
    public final String family;

    private BasicDeviceInfo(String name, String type, String family)
    {
        this.name = name;
        this.type = type;
        this.family = family;
    }

    public static BasicDeviceInfo fromResponse(Document response)
    {
        BasicDeviceInfo deviceInfo = null;
        if (response != null)
        {
            try {
                String type = XmlParser.getTagValue(response, "classify");
                String family = XmlParser.getTagValue(response, "productfamily");
                String name = XmlParser.getTagValue(response, "devicename");
                // A present name gets a fixed brand word and a space in front; an empty devicename
                // tag gives null, which stays null rather than becoming the prefix alone.
                deviceInfo = new BasicDeviceInfo(name != null ? "Huawei " + name : null, type, family);
            } catch (XmlParser.TagNotFoundException e) {
                e.printStackTrace();
            }
        }
        return deviceInfo;
    }

}
