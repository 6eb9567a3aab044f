package ru.yandex.yandexmapkit.overlay.balloon;

import android.view.View;

/**
 * Stand-in for Yandex MapKit's OnBalloonListener.
 */
public interface OnBalloonListener {
    void onBalloonAnimationEnd(BalloonItem item);

    void onBalloonViewClick(BalloonItem item, View view);
}
