package ru.yandex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import ru.yandex.yandexmapkit.map.MapLayer;

/**
 * SAX-style handler for the map config XML. Tag meaning depends on the enclosing section set by
 * the section start tags, and text is routed by textTarget, which each start tag resets to 0.
 */
public class ConfigXmlHandler extends ConfigParserBase {
   /**
    * Host type names by position. Several entries are empty strings, so positions shift if any
    * entry is removed.
    */
   public static final String[] HOST_TYPES = new String[]{"default", "tiles", "search", "userpoicats", "userpoiget", "userpoiiconget", "userpoisend", "trafficget", "trafficsend", "userreport", "auth", "clublist", "clubusers", "userprefs", "cellid", "gpsstat", "sessionlogs", "geocode", "userpoivote", "megafon", "mts", "trafficcollect", "wifipool", "tinyurl", "", "", "streetview", "router", "", "agreement"};
   // Which value the next text node is stored into (3 = uuid, 5 = change entry, 7 = host url).
   public int textTarget;
   public int changesVersion;
   public final ArrayList changeTexts = new ArrayList();
   public final ArrayList changeVersions = new ArrayList();
   public String hostType;
   public String uuid;
   public final List mapLayers = new ArrayList();
   public final Map showIntervals = new HashMap();
   public final Hashtable hosts = new Hashtable();
   public boolean hasError = false;
   public MapLayer currentLayer;
   // Enclosing config section of the tags being parsed.
   public int section;

   /**
    * Texts and versions go into two parallel lists, so index i in one always matches index i in
    * the other.
    */
   public void addChange(int version, String text) {
      this.changeTexts.add(text);
      this.changeVersions.add(Integer.valueOf(version));
   }

   @Override
   public void endElement(String tag) {
      // Leaving any of these sections resets section to 0, so a nested tag with the same name
      // outside its section is ignored.
      if (tag.equals("maps") || tag.equals("query_hosts") || tag.equals("objectshowintervals") || tag.equals("features")) {
         this.section = 0;
      }

      // A layer is added only when its "l" end tag closes inside map_layers. currentLayer is never
      // cleared, so a failed parse of the next layer adds the previous one again.
      if (this.section == 11 && tag.equals("l") && this.currentLayer != null) {
         this.mapLayers.add(this.currentLayer);
         this.section = 11;
      }

   }

   public void addShowInterval(String object, int minZoom, int maxZoom) {
      this.showIntervals.put(object, new ZoomRange(minZoom, maxZoom));
   }

   public void putHost(String type, String url) {
      this.hosts.put(type, url);
   }

   @Override
   public void startElement(String tag, StringPairMap attributes) {
      // Clearing textTarget first means only the tags below that set it capture their text.
      this.textTarget = 0;
      if (tag.equals("error")) {
         this.hasError = true;
      } else if (tag.equals("app")) {
         String currentVersion = attributes.get("cur_app_version");
         String minVersion = attributes.get("min_app_version");

         // These values are parsed only for validation. A missing or malformed attribute is
         // silently ignored and nothing is stored.
         try {
            Integer.parseInt(currentVersion);
            Integer.parseInt(minVersion);
         } catch (Exception e) {
            ;
         }

      } else if (tag.equals("changelog")) {
         this.textTarget = 1;
      } else if (tag.equals("news")) {
         this.textTarget = 2;

         try {
            Integer.parseInt(attributes.get("id"));
         } catch (Exception e) {
            ;
         }

         attributes.get("url");
      } else if (tag.equals("ui_actions_log")) {
         attributes.get("events");
      } else if (tag.equals("uuid")) {
         this.textTarget = 3;
      } else if (tag.equals("features")) {
         this.section = 10;
      } else if (this.section == 10 && tag.equals("network_scanner")) {
         try {
            Integer.parseInt(attributes.get("enabled"));
         } catch (Exception e) {
            ;
         }

         try {
            Integer.parseInt(attributes.get("scan_timeout"));
         } catch (Exception e) {
            ;
         }

         try {
            Integer.parseInt(attributes.get("send_timeout"));
         } catch (Exception e) {
            ;
         }

         try {
            Integer.parseInt(attributes.get("error_timeout"));
         } catch (Exception e) {
            ;
         }

      } else if (this.section == 10 && tag.equals("traffic_collect")) {
         try {
            Integer.parseInt(attributes.get("enabled"));
         } catch (Exception e) {
            ;
         }

         try {
            Integer.parseInt(attributes.get("scan_timeout"));
         } catch (Exception e) {
            ;
         }

         try {
            Integer.parseInt(attributes.get("send_timeout"));
         } catch (Exception e) {
            ;
         }

         try {
            Integer.parseInt(attributes.get("error_timeout"));
         } catch (Exception e) {
            ;
         }

      } else if (this.section == 4 && tag.equals("changes")) {
         this.textTarget = 5;

         try {
            // If version is missing or not a number, changesVersion keeps the value from the
            // previous changes tag.
            this.changesVersion = Integer.parseInt(attributes.get("version"));
         } catch (Exception e) {
            ;
         }

      } else if (tag.equals("openpos")) {
         try {
            Double.parseDouble(attributes.get("lat"));
            Double.parseDouble(attributes.get("lon"));
            Integer.parseInt(attributes.get("zoomid"));
         } catch (Exception e) {
            ;
         }

         try {
            Integer.parseInt(attributes.get("success"));
         } catch (Exception e) {
            ;
         }

      } else if (tag.equals("query_hosts")) {
         this.section = 6;
      } else if (this.section == 6 && tag.equals("host")) {
         // The type is kept until the text arrives, because putHost is called from onText.
         this.textTarget = 7;
         this.hostType = attributes.get("type");
      } else if (tag.equals("objectshowintervals")) {
         this.section = 8;
      } else if (this.section == 8 && tag.equals("interval")) {
         String object = attributes.get("object");

         try {
            // A bad min_zoom or max_zoom drops the whole interval, so the object stays
            // unrestricted at every zoom.
            this.addShowInterval(object, Integer.parseInt(attributes.get("min_zoom")), Integer.parseInt(attributes.get("max_zoom")));
         } catch (Exception e) {
            ;
         }

      } else if (tag.equals("map_layers")) {
         this.section = 11;
      } else if (this.section == 11 && tag.equals("l")) {
         try {
            String request = attributes.get("request");
            // A missing or non-numeric id aborts this layer through the outer catch. ver, service
            // and size_in_pixels instead fall back to -1, false and 0.
            int id = Integer.parseInt(attributes.get("id"));
            String name = attributes.get("name");
            int version = -1;

            try {
               version = Integer.parseInt(attributes.get("ver"));
            } catch (NumberFormatException e) {
               ;
            }

            boolean service = false;

            try {
               if (Integer.parseInt(attributes.get("service")) == 1) {
                  service = true;
               }
            } catch (NumberFormatException e) {
               ;
            }

            int sizeInPixels;
            try {
               sizeInPixels = Integer.parseInt(attributes.get("size_in_pixels"));
            } catch (NumberFormatException e) {
               sizeInPixels = 0;
            }

            boolean allowsNightMode = true;
            String nightMode = attributes.get("allows_night_mode");
            if (nightMode != null) {
               // Only no/0 and yes/1 are recognised, case-insensitively. Any other value keeps the
               // default, true.
               if ("no".equals(nightMode.toLowerCase()) || "0".equals(nightMode.toLowerCase())) {
                  allowsNightMode = false;
               } else if ("yes".equals(nightMode.toLowerCase()) || "1".equals(nightMode.toLowerCase())) {
                  allowsNightMode = true;
               }
            }

            this.currentLayer = new MapLayer(request, id, name, version, service, sizeInPixels, allowsNightMode);
         } catch (Exception e) {
            String message = "can't parse map layers tag layer" + e;
         }
      }
   }

   @Override
   public void characters(char[] chars, int length) {
      // Only the first text node after a start tag is captured, since textTarget is reset to 0 at
      // the end.
      String text = new String(chars, 0, length);
      int target = this.textTarget;
      if (target != 3) {
         if (target != 5) {
            if (target == 7) {
               this.putHost(this.hostType, text.replace("http://", "https://"));
            }
         } else {
            this.addChange(this.changesVersion, text);
         }
      } else {
         this.uuid = text;
      }

      this.textTarget = 0;
   }

   /**
    * An object with no configured interval is allowed at every zoom. Both bounds are inclusive.
    */
   public boolean isZoomAllowed(String object, int zoom) {
      ZoomRange range = (ZoomRange)this.showIntervals.get(object);
      return range == null ? true : zoom >= range.minZoom && zoom <= range.maxZoom;
   }
}
