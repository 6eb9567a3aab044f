/*
 * Collects one track response as a SAX-style handler. It records the area's bounds, its meta
 * timings, the congestion tracks and the informer points. startElement sets section to the open
 * container (1 meta, 2 tracks, 8 jam_informers) and parseState to the element whose text comes
 * next. characters() then interprets that text and resets the state. createdAt, combined with the
 * parsed intervals, drives isUpdateDue and isJamsExpired.
 */
package ru.yandex;

import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Utils;

public final class JamsTileData
extends ConfigParserBase {
    /**
     * Each instance takes the next value at construction.
     */
    public static int nextId = 0;
    public final int left;
    public final int top;
    public final int width;
    public final int height;
    public long createdAt;
    /**
     * Stays 0 when no next_update arrives, so the data is due for an update as soon as the clock
     * passes createdAt.
     */
    public int nextUpdateMs;
    /**
     * Stays 0 when no jams_expire_in arrives, so the data counts as expired once the clock passes
     * createdAt.
     */
    public int jamsExpireMs;
    public final int id;
    public int section;
    /**
     * 1 meta, 2 tracks, 3 time, 4 next_update, 5 informer_expire_in, 6 jams_expire_in, 7
     * retry_timeout, 8 jam_informers, 9 track, and 0 when the next text is to be ignored.
     */
    public int parseState = 0;
    /**
     * -1 means no error; any other value makes the overlay discard this data.
     */
    public int errorCode = -1;
    public JamsMeta meta;
    /**
     * Starts at the creation time and is replaced by the time element's text. It is copied into
     * meta only when meta closes, so time must come before that.
     */
    public long metaTime;
    public JamsTrack[] tracks;
    public int trackCount;
    public int styleId;
    public float avgSpeed;
    public int streetCategory;
    public JamsInformer[] informers;
    public int informerCount;
    public byte zoom;

    public JamsTileData(int zoom, int left, int top, int width, int height) {
        this.zoom = (byte)zoom;
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        this.id = nextId++;
        // Initial capacities; both arrays double when full.
        this.tracks = new JamsTrack[50];
        this.informers = new JamsInformer[20];
        this.metaTime = this.createdAt = System.currentTimeMillis();
    }

    @Override
    public final void endElement(String tag) {
        // Closing meta builds the meta object; a response with no meta element leaves it null.
        if (tag.equals("meta")) {
            this.section = 0;
            this.meta = new JamsMeta(this.metaTime);
            return;
        }
        if (tag.equals("jam_informers") || tag.equals("tracks")) {
            this.section = 0;
        }
    }

    @Override
    public final void startElement(String tag, StringPairMap attributes) {
        // Reset first, so text after any element not handled below is ignored.
        this.parseState = 0;
        // Inside tracks only track elements count. Each one sets the attributes that characters()
        // applies to the track's points: avg_speed defaults to -1 and street_category to 1 when
        // missing or unreadable.
        if (this.section == 2) {
            if (!tag.equals("track")) return;
            this.parseState = 9;
            try {
                // An unreadable style_id keeps the previous track's style, or 0 for the first
                // track.
                this.styleId = Integer.parseInt(attributes.get("style_id"));
            }
            catch (Exception exception) {
                // keep the previous style
            }
            String speed = attributes.get("avg_speed");
            if (speed != null && !speed.equals("")) {
                try {
                    this.avgSpeed = Float.parseFloat(speed);
                }
                catch (NumberFormatException numberFormatException) {
                    this.avgSpeed = -1.0f;
                }
            } else {
                this.avgSpeed = -1.0f;
            }
            String category = attributes.get("street_category");
            if (category != null && !category.equals("")) {
                try {
                    this.streetCategory = Integer.parseInt(category);
                    return;
                }
                catch (NumberFormatException numberFormatException) {}
            }
            this.streetCategory = 1;
            return;
        }
        if (tag.equals("tracks")) {
            this.section = 2;
            this.parseState = 2;
            return;
        }
        if (tag.equals("tjam_tracks")) {
            try {
                String error = attributes.get("error");
                // A non-blank error attribute becomes the error code, and a blank or missing one
                // means -1. An unparsable value returns early and keeps the previous code.
                if (error != null && error.trim().length() > 0) {
                    this.errorCode = Integer.parseInt(error);
                    return;
                }
                this.errorCode = -1;
                return;
            }
            catch (Exception exception) {
                return;
            }
        }
        if (tag.equals("meta")) {
            this.section = 1;
            this.parseState = 1;
            return;
        }
        // The remaining tags count only inside meta (section 1) or inside jam_informers (section
        // 8). jam_informers itself is recognised only while section is 1.
        int section = this.section;
        if (section != 1) {
            if (section != 8) return;
            if (!tag.equals("informer")) return;
            try {
                // A missing or unreadable lat, lon or value attribute throws and skips that
                // informer.
                double lat = Double.parseDouble(attributes.get("lat"));
                double lon = Double.parseDouble(attributes.get("lon"));
                int value = Integer.parseInt(attributes.get("value"));
                String color = attributes.get("color");
                JamsInformer informer = new JamsInformer(lat, lon, value, color);
                if (this.informerCount >= this.informers.length) {
                    JamsInformer[] grown = new JamsInformer[this.informers.length << 1];
                    System.arraycopy(this.informers, 0, grown, 0, this.informers.length);
                    this.informers = grown;
                }
                this.informers[this.informerCount] = informer;
                ++this.informerCount;
                return;
            }
            catch (Exception exception) {
                return;
            }
        }
        if (tag.equals("time")) {
            this.parseState = 3;
            return;
        }
        if (tag.equals("next_update")) {
            this.parseState = 4;
            return;
        }
        if (tag.equals("informer_expire_in")) {
            this.parseState = 5;
            return;
        }
        if (tag.equals("jams_expire_in")) {
            this.parseState = 6;
            return;
        }
        if (tag.equals("retry_timeout")) {
            this.parseState = 7;
            return;
        }
        if (!tag.equals("jam_informers")) return;
        this.section = 8;
        this.parseState = 8;
    }

    @Override
    public final void characters(char[] chars, int length) {
        String text = null;
        // Track text is parsed straight from the char array, so no String is built for it.
        if (this.parseState != 9) {
            text = new String(chars, 0, length);
        }
        int state = this.parseState;
        if (state != 3) {
            if (state != 4) {
                if (state != 5) {
                    if (state != 6) {
                        if (state != 7) {
                            // Only the first characters call after a start tag is used, because
                            // the state is reset at the end. Text split over several calls keeps
                            // just its first chunk.
                            if (state == 9) {
                                try {
                                    Thread.yield();
                                    // The array is sized at one int per seven characters. Numbers
                                    // are read up to each space and alternate lat then lon, and a
                                    // point is added after each lon. "55.7 37.6 55.8 37.7 " gives
                                    // two points, and a final number with no trailing space is
                                    // dropped.
                                    JamsTrack jamsTrack = new JamsTrack(this.styleId, this.avgSpeed, this.streetCategory, length / 7);
                                    GeoPoint point = new GeoPoint();
                                    // space separated "lat lon" pairs
                                    int start = 0;
                                    boolean latRead = false;
                                    for (int index = 0; index < length; ++index) {
                                        if (chars[index] == ' ') {
                                            double coordinate = Utils.parseDouble(chars, start, index);
                                            if (latRead) {
                                                point.setLon(coordinate);
                                                jamsTrack.addPoint(point);
                                                latRead = false;
                                            } else {
                                                point.setLat(coordinate);
                                                latRead = true;
                                            }
                                            start = index + 1;
                                        }
                                    }
                                    if (this.trackCount >= this.tracks.length) {
                                        JamsTrack[] grown = new JamsTrack[this.tracks.length << 1];
                                        System.arraycopy(this.tracks, 0, grown, 0, this.tracks.length);
                                        this.tracks = grown;
                                    }
                                    // The scratch point is released once the track is complete;
                                    // addPoint relies on it, so no points are added afterwards.
                                    jamsTrack.scratchPoint = null;
                                    this.tracks[this.trackCount] = jamsTrack;
                                    ++this.trackCount;
                                }
                                catch (Throwable throwable) {
                                    // a malformed track is skipped
                                }
                            }
                        } else {
                            try {
                                // informer_expire_in and retry_timeout are parsed, but the result
                                // is discarded.
                                text = String.valueOf(Integer.parseInt(text));
                            }
                            catch (Exception exception) {
                                // value is not used
                            }
                        }
                    } else {
                        try {
                            // The value is given in seconds: "60" becomes 60000 ms, and unreadable
                            // text falls back to 600000 ms.
                            this.jamsExpireMs = Integer.parseInt(text) * 1000;
                        }
                        catch (Exception exception) {
                            this.jamsExpireMs = 600000;
                        }
                    }
                } else {
                    try {
                        text = String.valueOf(Integer.parseInt(text));
                    }
                    catch (Exception exception) {
                        // value is not used
                    }
                }
            } else {
                try {
                    // The value is given in seconds; unreadable text falls back to 120000 ms.
                    this.nextUpdateMs = Integer.parseInt(text) * 1000;
                }
                catch (Exception exception) {
                    this.nextUpdateMs = 120000;
                }
            }
        } else {
            // No catch here, so an unreadable time throws out of characters().
            this.metaTime = Long.parseLong(text);
        }
        this.parseState = 0;
    }

    public final boolean isUpdateDue() {
        return System.currentTimeMillis() > this.createdAt + (long)this.nextUpdateMs;
    }

    public final boolean isJamsExpired() {
        return System.currentTimeMillis() > this.createdAt + (long)this.jamsExpireMs;
    }

}
