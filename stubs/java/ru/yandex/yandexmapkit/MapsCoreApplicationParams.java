package ru.yandex.yandexmapkit;

import ru.yandex.ApiHosts;

/**
 * Stand-in for Yandex MapKit's MapsCoreApplicationParams: what the kit core is started with.
 */
public class MapsCoreApplicationParams {
    public final String appName = ApiHosts.getAppName();
}
