// Stand-in for xmlwise.XmlParseException (xmlwise plist library, not served by Maven Central):
// thrown by Plist.fromXml when the text is not a readable XML property list.
package xmlwise;

public class XmlParseException extends Exception {

    public XmlParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
