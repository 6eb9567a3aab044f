package unnamed;

import android.view.MotionEvent;

/**
 * Stand-in for the PhasedSeekBar widget library's interaction listener (the library is not served
 * by Maven Central), under the name the app uses. Only the member the app calls.
 *
 * Called by {@link phasedseekbar.PhasedSeekBar} for every touch event: x and y of the thumb in the
 * view (x is where the finger is, kept inside the track), the phase the thumb is in now
 * (0 = left, 1 = middle, 2 = right for three phases) and the event itself.
 */
public interface SliderInteractionListener {
    void onInteraction(int x, int y, int phase, MotionEvent event);
}
