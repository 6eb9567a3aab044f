package ru.yandex;

import android.graphics.Bitmap;

/**
 * Stand-in for Yandex MapKit's decoded jams tile: its picture.
 */
public class JamsDecodedData {
    public final Bitmap bitmap;

    public JamsDecodedData(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
