package ru.yandex;

/**
 * Stand-in for Yandex MapKit's piece of a jams track: a run of the track's coordinates drawn in one
 * style.
 */
public class JamsTrackPart {
    public int firstCoord;
    public int coordCount;
    public int styleId;
}
