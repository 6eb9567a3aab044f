package ru.yandex;

import java.util.HashMap;

/**
 * Stand-in for Yandex MapKit's jams styles ("tjamstyles"): the colour of each style id, read from
 * the style tags' "id" and "color" attributes.
 */
public class JamsData extends ConfigParserBase {
    public final HashMap<Integer, String> colors = new HashMap<Integer, String>();

    @Override
    public void startElement(String tag, StringPairMap attributes) {
        String id = attributes.get("id");
        String color = attributes.get("color");
        if ("style".equals(tag) && id != null && color != null) {
            try {
                colors.put(Integer.valueOf(id.trim()), color);
            } catch (NumberFormatException e) {
                // a style without a numeric id is skipped
            }
        }
    }
}
