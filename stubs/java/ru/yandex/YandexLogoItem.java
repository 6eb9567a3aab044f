package ru.yandex;

import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Stand-in for Yandex MapKit's logo item: YandexLogoOverlay pins it to the lower-left corner, above
 * every other item.
 */
public class YandexLogoItem extends OverlayItem {
    public YandexLogoItem(GeoPoint point, Drawable drawable) {
        super(point, drawable);
        setPriority(Byte.MAX_VALUE);
    }
}
