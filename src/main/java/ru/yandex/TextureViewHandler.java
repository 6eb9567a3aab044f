/*
 * Android Handler that runs a MapTextureView's repaint on message 0 or its quit on message 1, on
 * the handler's looper thread. Other codes do nothing, and exceptions thrown by the view are
 * swallowed, so the looper keeps running.
 */
package ru.yandex;

import android.os.Handler;
import android.os.Message;

import ru.yandex.yandexmapkit.MapTextureView;

public final class TextureViewHandler extends Handler {

    public final MapTextureView view;

    public TextureViewHandler(MapTextureView view) {
        this.view = view;
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case 0: {
                    view.doRepaint();
                    break;
                }
                case 1: {
                    view.doQuit();
                    break;
                }
            }
        } catch (Exception e) {
        }
    }
}
