package ru.yandex;

/**
 * Stand-in for Yandex MapKit's jams meta section: the server time of the data.
 */
public class JamsMeta {
    public final long time;

    public JamsMeta(long time) {
        this.time = time;
    }
}
