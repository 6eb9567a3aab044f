package ru.yandex;

/**
 * Stand-in for Yandex MapKit's gesture callbacks (fed by BaseGestureHandler and
 * TouchGestureHandler); coordinates are view pixels.
 */
public interface MapGestureListener {
    void onScroll(float dx, float dy, float x, float y);

    void onUp(float x, float y);

    void onDoubleTap(float x, float y);

    void onDown(float x, float y);

    void onFling(float velocityX, float velocityY);

    void onLongPress(float x, float y);

    void onSingleTapUp(float x, float y);

    void onScaleBegin(float x, float y);

    void onScaleEnd();

    void onScale(float x, float y, float scale);

    void onTwoFingersSingleTap(float x, float y);
}
