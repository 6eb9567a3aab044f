/*
 * Runs as a consumer loop that takes MapEvents off the model's queue one at a time and hands each
 * to every registered OnMapListener, until the model is marked destroyed.
 */
package ru.yandex;

import java.util.List;

import ru.yandex.yandexmapkit.MapModel;
import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.map.OnMapListener;

public class MapEventDispatcher implements Runnable {

    public final MapModel model;

    public MapEventDispatcher(MapModel model) {
        this.model = model;
    }

    @Override
    public void run() {
        while (!model.destroyed) {
            try {
                MapEvent event = null;
                synchronized (model.synObjectAction) {
                    if (!model.mListYMapEvent.isEmpty()) {
                        event = (MapEvent) model.mListYMapEvent.getFirst();
                        model.mListYMapEvent.remove(event);
                    } else {
                        // Sleeps until another thread notifies synObjectAction. Whatever queues an
                        // event or sets destroyed has to notify this lock for the loop to go on.
                        model.synObjectAction.wait();
                    }
                }
                // Delivery happens after the queue lock is released, so producers can queue events
                // while listeners run.
                if (event != null) {
                    synchronized (model.mYMapListeners) {
                        for (OnMapListener listener: (List<OnMapListener>) model.mYMapListeners) {
                            listener.onMapActionEvent(event);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }
}
