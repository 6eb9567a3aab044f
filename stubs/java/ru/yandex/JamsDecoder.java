package ru.yandex;

import android.graphics.BitmapFactory;

/**
 * Stand-in for Yandex MapKit's jams tile decoder: decodes the tile image, reusing one options
 * object until released.
 */
public class JamsDecoder {
    private BitmapFactory.Options options;

    public JamsDecodedData decode(byte[] data) {
        if (options == null) {
            options = new BitmapFactory.Options();
        }
        return new JamsDecodedData(BitmapFactory.decodeByteArray(data, 0, data.length, options));
    }

    public void release() {
        options = null;
    }
}
