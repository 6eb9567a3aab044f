package ru.yandex.yandexmapkit;

/**
 * Stand-in for the resource ids of Yandex MapKit's own resources; they live among the app's
 * resources.
 */
public final class R {
    public static final class drawable {
        public static final int ymk_ya_logo = telsanix.isq.R.drawable.ymk_ya_logo;
    }
}
