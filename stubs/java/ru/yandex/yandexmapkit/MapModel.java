package ru.yandex.yandexmapkit;

import android.graphics.Matrix;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import ru.yandex.MapPosition;
import ru.yandex.yandexmapkit.utils.CoordConversion;

/**
 * Stand-in for Yandex MapKit's MapModel: the centre of the map in world units, the zoom, and the
 * queue of map events that ru.yandex.MapEventDispatcher hands to the listeners. Position and zoom
 * are guarded by this object's lock.
 */
public class MapModel {
    public volatile boolean destroyed;
    public final Object synObjectAction = new Object();
    public final LinkedList mListYMapEvent = new LinkedList();
    public final List mYMapListeners = new ArrayList();
    public int x = (int) (CoordConversion.WORLD / 2);
    public int y = (int) (CoordConversion.WORLD / 2);
    public float zoom = 10;
    private final Matrix matrixPerspBack = new Matrix();

    public synchronized int getX() {
        return x;
    }

    public synchronized int getY() {
        return y;
    }

    public synchronized int getZoom() {
        return Math.round(zoom);
    }

    /** The map is drawn flat, never tilted. */
    public boolean getPerspective() {
        return false;
    }

    public Matrix getMatrixPerspBack() {
        return matrixPerspBack;
    }

    public boolean isBlockRotate() {
        return false;
    }

    public boolean isNeedChangePivot() {
        return false;
    }

    public synchronized MapPosition getPosition() {
        return new MapPosition(x, y, getZoom());
    }

    /** Queues an event for the dispatcher thread. */
    public void postEvent(Object event) {
        synchronized (synObjectAction) {
            mListYMapEvent.add(event);
            synObjectAction.notifyAll();
        }
    }
}
