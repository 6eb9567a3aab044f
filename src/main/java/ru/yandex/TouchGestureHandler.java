/*
 * Extends the base gesture handling with two-finger gestures: pinch scaling and a two-finger tap.
 * Each event first records the pointer count, the largest count seen since the last up, and both
 * finger positions while two fingers are down; the scale and tap logic read these fields
 * afterwards. The detector is still fed first, and the switch runs only when the detector does not
 * consume the event. On moves, a pinch takes precedence over scrolling.
 */
package ru.yandex;

import android.content.Context;
import android.view.MotionEvent;

public class TouchGestureHandler extends BaseGestureHandler {

    public float touchX0;
    public float touchY0;

    public float touchX1;
    public float touchY1;

    public int pointerCount;
    public int maxPointers;

    public float startSpan;
    public long scaleStartTime;

    public boolean scaling = false;
    public boolean twoFingerTapCandidate = false;


    public TouchGestureHandler(Context context, MapGestureListener listener) {
        super(context, listener);
    }

    @Override
    public void handleTouch(MotionEvent event) {
        pointerCount = event.getPointerCount();
        if (pointerCount > maxPointers) {
            maxPointers = pointerCount;
        }
        
        // Positions are updated only while exactly two pointers are down. After a finger lifts,
        // they still hold the last two-finger positions, which the tap midpoint uses.
        if (maxPointers >= 2 && pointerCount == 2) {
            touchX0 = event.getX(0);
            touchY0 = event.getY(0);            
            touchX1 = event.getX(1);
            touchY1 = event.getY(1);
        }
        
        if (listener == null) {
        	return;
        }
        
        if (gestureDetector.onTouchEvent(event)) {
            
        } else {
            // two-finger scale
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_POINTER_DOWN: {
                    if (pointerCount == 2) {
                        float dx = touchX0 - touchX1;
                        float dy = touchY0 - touchY1;
                        // The starting finger distance is the base that every later scale factor
                        // divides by. Coincident fingers give 0, which is replaced by 1 to avoid
                        // dividing by zero.
                        startSpan = (float) Math.sqrt(dx * dx + dy * dy);
                        if (startSpan == 0) {
                            startSpan = 1;
                        }
                        
                        float centerX = (touchX0 + touchX1) / 2;
                        float centerY = (touchY0 + touchY1) / 2;
                        
                        listener.onScaleBegin(centerX, centerY);
                        scaling = true;
                        // Starting a pinch stops scrolling and long press, and opens a window for
                        // a two-finger tap.
                        scrolling = false;
                        longPressEnabled = false;
                        
                        scaleStartTime = System.currentTimeMillis();
                        twoFingerTapCandidate = true;
                        
                    }
                    break;
                }

                case MotionEvent.ACTION_POINTER_UP: {
                    // Lifting one of two fingers ends the pinch and resumes scrolling. The start
                    // point is cleared, so the remaining finger's first move only seeds it.
                    if (pointerCount == 2) {
                        scaling = false;
                        scrolling = true;
                        lastX = 0;
                        lastY = 0;

                        listener.onScaleEnd();
                    }
                    break;
                }

                case MotionEvent.ACTION_DOWN: {
                    lastX = 0;
                    lastY = 0;

                    scrolling = true;
                    scaling = false;
                    longPressEnabled = true;

                    break;
                }

                case MotionEvent.ACTION_MOVE: {                
                    if (scaling) {
                        float dx = touchX0 - touchX1;
                        float dy = touchY0 - touchY1;
                        float curSpan = (float) Math.sqrt(dx * dx + dy * dy);
                        
                        float centerX = (touchX0 + touchX1) / 2;
                        float centerY = (touchY0 + touchY1) / 2;
                        
                        // Scale is relative to the pinch start, e.g. fingers that began 100 px
                        // apart and are now 150 px apart give 1.5.
                        float scale = curSpan / startSpan;

                        listener.onScale(centerX, centerY, scale);
                        // Clearing scrolled keeps a fling at the end of a pinch from being
                        // forwarded.
                        scrolled = false;
                        // A pinch that is still moving more than 250 ms after it began is no
                        // longer taken as a two-finger tap.
                        if (System.currentTimeMillis() - scaleStartTime > 250) {
                        	twoFingerTapCandidate = false;
                        }
                        
                    } else if (scrolling) {
                        // a start point of (0, 0) means it is not yet set
                        if (lastX != lastY || lastY != 0) {
                            
                            float x = event.getX();
                            float y = event.getY();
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
        
        // maxPointers is reset only after the detector has run for the up, so onSingleTapUp during
        // that up still sees how many fingers the gesture used.
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            maxPointers = 1;
        }
    }
    
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    	// A fling is forwarded only when the gesture actually scrolled.
    	if (scrolled) {
    		return super.onFling(e1, e2, velocityX, velocityY);
    	}
    	return true;
    }
    
    
    
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (listener != null) {
            // A two-finger single tap is reported at the midpoint of the last recorded finger
            // positions. A gesture that reached three or more pointers reports no tap at all.
            if (maxPointers == 2 && pointerCount == 1 && twoFingerTapCandidate) {
                maxPointers = 1;
                float x = (touchX0 + touchX1) / 2;
                float y = (touchY0 + touchY1) / 2;
                listener.onTwoFingersSingleTap(x, y);
            } else if (maxPointers == 1) {
                float x = e.getX();
                float y = e.getY();
                listener.onSingleTapUp(x, y);
            }
        }
        
        return true;
    }
}
