/*
 * Worker loop that loads JamsTile entries from a TiledSurface's array while TiledSurface.b and
 * TiledSurface.c differ. It then waits on the lock returned by TiledSurface.a until notified, and
 * ends once TiledSurface.f reports true. Index reads happen under that lock, while loadFrom runs
 * outside it.
 */
package ru.yandex;

import ru.yandex.yandexmapkit.map.TiledSurface;

public class TileRenderThread implements Runnable {
    public final TiledSurface surface;

    public TileRenderThread(TiledSurface tiledSurface) {
        this.surface = tiledSurface;
    }

    private boolean hasPendingTiles() {
        boolean pending;
        synchronized (TiledSurface.a(this.surface)) {
            pending = TiledSurface.b(this.surface) != TiledSurface.c(this.surface);
        }
        return pending;
    }

    private JamsTile nextRenderTile() {
        JamsTile jamsTile;
        synchronized (TiledSurface.a(this.surface)) {
            if (TiledSurface.b(this.surface) >= TiledSurface.d(this.surface).length) {
                TiledSurface.a(this.surface, 0);
            }
            jamsTile = TiledSurface.d(this.surface)[TiledSurface.e(this.surface)];
        }
        return jamsTile;
    }

    @Override
    public void run() {
        while (!TiledSurface.f(this.surface)) {
            try {
                while (!TiledSurface.f(this.surface) && hasPendingTiles()) {
                    JamsTile nextRenderTile = nextRenderTile();
                    if (nextRenderTile != null) {
                        nextRenderTile.loadFrom(TiledSurface.g(surface));
                    }
                }
                synchronized (TiledSurface.a(this.surface)) {
                    // The condition is re-checked while holding the lock, so a notify sent under
                    // the same lock before wait() cannot be missed. Any Throwable, including an
                    // interrupt, is swallowed and the loop continues.
                    if (!TiledSurface.f(this.surface) && !hasPendingTiles()) {
                        TiledSurface.a(this.surface).wait();
                    }
                }
            } catch (Throwable th) {
            }
        }
    }
}
