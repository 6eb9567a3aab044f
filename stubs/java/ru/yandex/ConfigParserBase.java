package ru.yandex;

/**
 * Stand-in for Yandex MapKit's XML parse target, driven by ConfigParser: start tags with their
 * attributes, end tags, and the text between them.
 */
public abstract class ConfigParserBase {
    public void startElement(String tag, StringPairMap attributes) {
    }

    public void endElement(String tag) {
    }

    public void characters(char[] chars, int length) {
    }
}
