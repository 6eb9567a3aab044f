/*
 * Turns raw touch events into map gestures for a MapGestureListener. handleTouch first feeds each
 * event to a GestureDetector, which calls back into this same object for taps, double taps, long
 * presses and flings. Only when none of those callbacks claims the event does its own switch track
 * scrolling from down, move and up. Both paths share the scroll fields: lastX/lastY hold the
 * previous move point, and scrolling, longPressEnabled and dragged decide which gestures may fire.
 */
package ru.yandex;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import ru.yandex.yandexmapkit.utils.Utils;

public class BaseGestureHandler implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener {
    
    // Gestures
    public GestureDetector gestureDetector;
    public MapGestureListener listener;

    public boolean longPressEnabled = false;
    public boolean scrolling = false;
    public boolean scrolled = false;

    // last scroll position
    public float lastX = 0;
    public float lastY = 0;

    // double tap
    public int downX, downY;
    public boolean dragged = false;
    public boolean doubleTapArmed = false;


    public BaseGestureHandler(Context context, MapGestureListener listener) {
        this.gestureDetector = new GestureDetector(context, this);
        this.listener = listener;
    }
    
    public void handleTouch(MotionEvent event) {
        if (listener == null) {
        	return;
        }
        
        // A true result means a callback below returned true for this event, so the manual
        // tracking is skipped. onDown and onScroll return false, so touch-down and ordinary moves
        // reach the switch.
        if (gestureDetector.onTouchEvent(event)) {
            return;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {                
                // Zeroing the start point makes the first move only seed it, so a scroll never
                // jumps by the distance from the previous gesture.
                lastX = 0;
                lastY = 0;

                scrolling = true;
                longPressEnabled = true;
                
                break;
            }

            case MotionEvent.ACTION_MOVE: {                
                if (scrolling) {
                    // a start point of (0, 0) means it is not yet set
                    if (lastX != lastY || lastY != 0) {                        
                        float x = event.getX();
                        float y = event.getY();
                        // Each delta is the previous point minus the current one, e.g. lastX 100
                        // and x 110 give -10. The previous point is passed as the scroll origin.
                        listener.onScroll(-(x - lastX), -(y - lastY), lastX, lastY);
                        lastX = x;
                        lastY = y;
                        scrolled = true;
                    } else {
                        lastX = event.getX();
                        lastY = event.getY();
                    }
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                
                listener.onUp(event.getX(), event.getY());

                scrolling = false;
                break;
            }
        }
    }
    
    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return true;
    }

    /**
     * Receives the down, moves and up of the second tap. The double tap is reported on its up only
     * if the finger never left the 10-pixel area checked around where it came down.
     */
    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        int x, y;
        switch(e.getAction()) {
        case MotionEvent.ACTION_DOWN:
            downX = (int) e.getX();
            downY = (int) e.getY();
            doubleTapArmed = true;
            // Setting dragged here blocks onLongPress until the up, so holding the second tap does
            // not also fire a long press.
            dragged = true;
            break;
        case MotionEvent.ACTION_MOVE:
            x = (int) e.getX();
            y = (int) e.getY();
            if (!Utils.isPointInRect(downX - 5, downY - 5, 10, 10, x, y)) {
                doubleTapArmed = false;
                dragged = true;
            }
            // Returning false for moves lets them fall through to the manual scroll handling.
            return false;
        case MotionEvent.ACTION_UP:        
            if (doubleTapArmed) {
                float x1 = e.getX();
                float y1 = e.getY();
                listener.onDoubleTap(x1, y1);
            }
            doubleTapArmed = false;
            dragged = false;
            break;
        }
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        float x = e.getX();
        float y = e.getY();
        listener.onDown(x, y);
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (listener != null) {
            // A fling ends the gesture. Because onFling returns true, the detector consumes that
            // up event and the manual switch never sends onUp, so it is sent here.
            listener.onFling(velocityX, velocityY);
            listener.onUp(e2.getX(), e2.getY());
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        if (listener != null) {
            if (!dragged && longPressEnabled) {
                float x = e.getX();
                float y = e.getY();

                listener.onLongPress(x, y);             
                // Seeding the scroll start at the press point makes the next move scroll relative
                // to it.
                lastX = x;
                lastY = y;
            }
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (listener != null) {            
            float x = e.getX();
            float y = e.getY();
            listener.onSingleTapUp(x, y);
            
        }
        
        return true;
    }
}
