package ru.yandex;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.Reader;

/**
 * Stand-in for Yandex MapKit's XML reader: walks the document and drives a ConfigParserBase.
 */
public final class ConfigParser {
    private ConfigParser() {
    }

    public static void parse(ConfigParserBase target, Reader reader) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(reader);
        StringPairMap attributes = new StringPairMap();
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                attributes.clear();
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                }
                target.startElement(parser.getName(), attributes);
            } else if (event == XmlPullParser.END_TAG) {
                target.endElement(parser.getName());
            } else if (event == XmlPullParser.TEXT) {
                char[] chars = parser.getText().toCharArray();
                target.characters(chars, chars.length);
            }
        }
    }
}
