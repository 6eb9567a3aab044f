package ru.yandex;

import ru.yandex.yandexmapkit.map.TileRenderListener;

/**
 * Stand-in for Yandex MapKit's jams layer renderer: draws the traffic of its JamsOverlay over the
 * map tiles, after them.
 */
public class JamsRenderListener implements TileRenderListener {
    public final JamsOverlay overlay;

    public JamsRenderListener(JamsOverlay overlay) {
        this.overlay = overlay;
    }

    @Override
    public int getPriority() {
        return 1;
    }
}
