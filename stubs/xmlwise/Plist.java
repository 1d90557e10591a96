// Stand-in for xmlwise.Plist (xmlwise plist library, not served by Maven Central). The reading and
// writing are handed to the served com.googlecode.plist:dd-plist. Values come back as dd-plist's
// toJavaObject gives them: dict -> java.util.HashMap (exactly; ConfigManager tests getClass()),
// integer -> Integer (Long only beyond int range), real -> Double, true/false -> Boolean,
// string -> String, array -> Object[], date -> java.util.Date, data -> byte[].
package xmlwise;

import com.dd.plist.NSObject;
import com.dd.plist.XMLPropertyListParser;

import java.io.StringReader;
import java.util.Map;

public class Plist {

    /**
     * Parses an XML plist whose root object is a dict.
     */
    public static Map<String, Object> fromXml(String xml) throws XmlParseException {
        // Arrays come back here as Object[], unlike xmlwise, which gives a java.util.List; any
        // parse failure becomes XmlParseException.
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) XMLPropertyListParser.parse(new StringReader(xml))
                    .toJavaObject();
            return map;
        } catch (Exception e) {
            throw new XmlParseException("Could not parse plist: " + e.getMessage(), e);
        }
    }

    /**
     * Writes a map (nested maps, lists, arrays, numbers, booleans, strings, dates) as an XML plist.
     */
    public static String toXml(Map<?, ?> map) {
        return NSObject.fromJavaObject(map).toXMLPropertyList();
    }
}
