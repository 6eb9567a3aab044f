package ru.yandex.core;

import android.content.Context;

import ru.yandex.yandexmapkit.MapsCoreApplicationParams;

/**
 * Stand-in for Yandex MapKit's core start-up: keeps the application context and the parameters of
 * the first map view.
 */
public final class CoreApplication {
    public static Context context;
    public static MapsCoreApplicationParams params;

    private CoreApplication() {
    }

    public static synchronized void initOnce(Context ctx, MapsCoreApplicationParams p) {
        if (context == null) {
            context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
            params = p;
        }
    }
}
