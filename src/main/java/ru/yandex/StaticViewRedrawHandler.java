/*
 * Android Handler that redraws a MapStaticView on its looper thread when it receives message 0.
 * Other message codes are ignored, and any exception from invalidate is swallowed.
 */
package ru.yandex;

import android.os.Handler;
import android.os.Message;

import ru.yandex.yandexmapkit.MapStaticView;

public final class StaticViewRedrawHandler extends Handler {

    public final MapStaticView view;

    public StaticViewRedrawHandler(MapStaticView view) {
        this.view = view;
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            if (msg.what == 0)
                view.invalidate();
        } catch (Exception e) {

        }
    }
}
