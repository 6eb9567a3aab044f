package phasedseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import unnamed.SliderAdapter;
import unnamed.SliderInteractionListener;

/**
 * Stand-in for the PhasedSeekBar widget library (a seek bar with a few fixed stops, "phases"; the
 * library is not served by Maven Central), with only the members the app calls: setAdapter,
 * setInteractionListener, setPosition, plus getPosition.
 *
 * The phases' stops are spread evenly over the width (for three: left edge, middle, right edge).
 * The thumb follows the finger; its phase is the stop nearest to it. Every touch event goes to the
 * listener with the thumb's x and y and that phase; when the finger is lifted the thumb settles
 * on the phase it is in. It starts in the middle phase.
 */
public class PhasedSeekBar extends View {

    private SliderAdapter adapter;
    private SliderInteractionListener listener;
    private int position;
    private boolean dragging;
    private float dragX;

    public PhasedSeekBar(Context context) {
        super(context);
    }

    public PhasedSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhasedSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setAdapter(SliderAdapter adapter) {
        this.adapter = adapter;
        position = adapter == null ? 0 : adapter.getCount() / 2;
        invalidate();
    }

    public void setInteractionListener(SliderInteractionListener listener) {
        this.listener = listener;
    }

    /** Puts the thumb on this phase. */
    public void setPosition(int phase) {
        int count = phaseCount();
        position = count == 0 ? 0 : Math.max(0, Math.min(count - 1, phase));
        dragging = false;
        invalidate();
    }

    public int getPosition() {
        return position;
    }

    private int phaseCount() {
        return adapter == null ? 0 : adapter.getCount();
    }

    /** x of a phase's stop. */
    private float stopX(int phase) {
        int count = phaseCount();
        float left = getPaddingLeft() + thumbHalfWidth();
        float right = getWidth() - getPaddingRight() - thumbHalfWidth();
        return count <= 1 ? (left + right) / 2 : left + (right - left) * phase / (count - 1);
    }

    private int nearestPhase(float x) {
        int best = 0;
        for (int i = 1; i < phaseCount(); i++) {
            if (Math.abs(stopX(i) - x) < Math.abs(stopX(best) - x)) {
                best = i;
            }
        }
        return best;
    }

    private float thumbHalfWidth() {
        if (phaseCount() == 0) {
            return 0;
        }
        Drawable d = adapter.getItem(position);
        int w = d.getIntrinsicWidth() > 0 ? d.getIntrinsicWidth() : getHeight();
        return Math.min(w, getWidth() / 2) / 2f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || phaseCount() == 0) {
            return false;
        }
        float x = Math.max(stopX(0), Math.min(stopX(phaseCount() - 1), event.getX()));
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                dragging = true;
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
            default:
                return true;
        }
        dragX = x;
        position = nearestPhase(x);
        if (listener != null) {
            listener.onInteraction((int) x, (int) (getHeight() / 2f), position, event);
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (phaseCount() == 0) {
            return;
        }
        Drawable thumb = adapter.getItem(position);
        thumb.setState(dragging ? new int[] {android.R.attr.state_pressed} : new int[0]);
        float half = thumbHalfWidth();
        float cx = dragging ? dragX : stopX(position);
        int top = getPaddingTop();
        int bottom = getHeight() - getPaddingBottom();
        thumb.setBounds((int) (cx - half), top, (int) (cx + half), bottom);
        thumb.draw(canvas);
    }
}
