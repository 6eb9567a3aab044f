package ru.yandex.yandexmapkit;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import ru.yandex.ConfigParser;
import ru.yandex.ConfigXmlHandler;
import ru.yandex.yandexmapkit.net.Downloader;

/**
 * Stand-in for Yandex MapKit's StartupController: parses the startup config (hosts, layers, uuid),
 * makes it the Downloader's config and tells the listeners.
 */
public class StartupController {
    public interface StartupListener {
        void onStartup(ConfigXmlHandler config);
    }

    private final List<StartupListener> listeners = new ArrayList<StartupListener>();

    public void addStartupListener(StartupListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void onStartupReady(InputStream in) throws Exception {
        ConfigXmlHandler config = new ConfigXmlHandler();
        ConfigParser.parse(config, new InputStreamReader(in, "UTF-8"));
        if (config.hasError) {
            return;
        }
        Downloader.config = config;
        Downloader.serverTime = System.currentTimeMillis();
        List<StartupListener> copy;
        synchronized (listeners) {
            copy = new ArrayList<StartupListener>(listeners);
        }
        for (StartupListener listener : copy) {
            listener.onStartup(config);
        }
    }
}
