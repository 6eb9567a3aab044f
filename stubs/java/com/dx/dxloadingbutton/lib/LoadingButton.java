// Stand-in for the DxLoadingButton library's com.dx.dxloadingbutton.lib.LoadingButton, which no
// registry serves. A small button: it shrinks to a circle, spins while loading, then shows a tick
// (c()) or a red cross (b()). The steps run at the ends of its animations are the library's own
// lambdas, copied into package unnamed (AnimationEndListener, LoadingButtonAnimatorCallback,
// SetLoadingStateAction, AnimationEndHandler, FailedAnimatorListener, HolderRunnable).
// Members keep the library's shrunk names that LoginFormActivity uses: g, f, o, a(boolean), b(), c(), d().
package com.dx.dxloadingbutton.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import unnamed.AnimationEndHandler;
import unnamed.AnimationEndListener;
import unnamed.FailedAnimatorListener;
import unnamed.LoadingButtonAnimatorCallback;
import unnamed.OperationResult;
import unnamed.SetLoadingStateAction;

public class LoadingButton extends View {
    private static final int STATE_IDLE = 0;
    private static final int STATE_SHRINKING = 1;
    private static final int STATE_SHRUNK = 2;
    private static final int STATE_LOADING = 3;
    private static final int STATE_SUCCEEDING = 4;
    private static final int STATE_SUCCESS = 5;
    private static final int STATE_FAILED = 6;

    /**
     * State: 0 idle, 1 shrinking to a circle, 2 shrunk, 3 loading (spinning), 4 success animation,
     * 5 success shown, 6 failure shown.
     */
    public int g = STATE_IDLE;
    /** True while the failure animation runs or a reset after it is pending. */
    public boolean f;
    /** Paint of the button body; it carries a shadow until loading starts. */
    public final Paint o = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final float density;
    private String text = "";
    private int color = 0xFF0288D1;
    private Function1<OperationResult, Unit> animationEndAction;
    private boolean resetAfterFailed = true;
    private float bodyFraction = 1f;
    private float markFraction;
    private float spinAngle;
    private Animator running;
    private Runnable pending;

    public LoadingButton(Context context) {
        this(context, null);
    }

    public LoadingButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = getResources().getDisplayMetrics().density;
        // obtainStyledAttributes wants the attribute ids in ascending order
        TypedArray a = context.obtainStyledAttributes(attrs,
                new int[] {android.R.attr.textSize, android.R.attr.textColor, android.R.attr.text}, defStyleAttr, 0);
        textPaint.setTextSize(a.getDimension(0, 16 * density));
        textPaint.setColor(a.getColor(1, Color.WHITE));
        CharSequence caption = a.getText(2);
        a.recycle();
        text = caption == null ? "" : caption.toString();
        textPaint.setTextAlign(Paint.Align.CENTER);
        markPaint.setStyle(Paint.Style.STROKE);
        markPaint.setStrokeWidth(2.5f * density);
        markPaint.setStrokeCap(Paint.Cap.ROUND);
        markPaint.setColor(Color.WHITE);
        o.setColor(color);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        addShadow();
        setClickable(true);
    }

    public String getText() {
        return text;
    }

    public void setText(CharSequence caption) {
        text = caption == null ? "" : caption.toString();
        invalidate();
    }

    public Function1<OperationResult, Unit> getAnimationEndAction() {
        return animationEndAction;
    }

    /** Told SUCCESSFUL or FAILED when the result animation has ended. */
    public void setAnimationEndAction(Function1<OperationResult, Unit> action) {
        animationEndAction = action;
    }

    public boolean getResetAfterFailed() {
        return resetAfterFailed;
    }

    /** When true (the default) the button returns to idle one second after the failure shows. */
    public void setResetAfterFailed(boolean reset) {
        resetAfterFailed = reset;
    }

    /**
     * Plays a start step: false shrinks the button to a circle (at its end g becomes 2 and a(true)
     * runs); true starts the endless loading spin.
     */
    public void a(boolean spin) {
        if (!spin) {
            ValueAnimator shrink = ValueAnimator.ofFloat(bodyFraction, 0f);
            shrink.setDuration(240);
            shrink.addUpdateListener(animation -> {
                bodyFraction = (float) animation.getAnimatedValue();
                invalidate();
            });
            shrink.addListener(new AnimationEndListener(new LoadingButtonAnimatorCallback(this)));
            play(shrink);
            return;
        }
        g = STATE_LOADING;
        bodyFraction = 0f;
        ValueAnimator turn = ValueAnimator.ofFloat(0f, 360f);
        turn.setDuration(800);
        turn.setRepeatCount(ValueAnimator.INFINITE);
        turn.setInterpolator(new LinearInterpolator());
        turn.addUpdateListener(animation -> {
            spinAngle = (float) animation.getAnimatedValue();
            invalidate();
        });
        play(turn);
    }

    /** Loading failed: the circle turns red and shows a cross. Only while loading. */
    public void b() {
        if (!isLoading()) {
            return;
        }
        g = STATE_FAILED;
        f = true;
        bodyFraction = 0f;
        ValueAnimator redden = ValueAnimator.ofArgb(color, 0xFFE53935);
        redden.setDuration(200);
        redden.addUpdateListener(this::setBodyColor);
        ValueAnimator cross = markAnimator();
        ValueAnimator shake = ValueAnimator.ofFloat(0f, 1f);
        shake.setDuration(300);
        shake.addUpdateListener(animation -> {
            float t = (float) animation.getAnimatedValue();
            setTranslationX((float) Math.sin(t * 4 * Math.PI) * 6 * density * (1 - t));
        });
        AnimatorSet set = new AnimatorSet();
        set.playSequentially(redden, cross, shake);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                f = resetAfterFailed;
            }
        });
        set.addListener(new AnimationEndListener(new FailedAnimatorListener(this, redden, cross, shake)));
        play(set);
    }

    /** Loading succeeded: the circle turns green and shows a tick. Only while loading. */
    public void c() {
        if (!isLoading()) {
            return;
        }
        g = STATE_SUCCEEDING;
        bodyFraction = 0f;
        ValueAnimator green = ValueAnimator.ofArgb(color, 0xFF43A047);
        green.setDuration(200);
        green.addUpdateListener(this::setBodyColor);
        green.addListener(new AnimationEndListener(new SetLoadingStateAction(this)));
        ValueAnimator tick = markAnimator();
        AnimatorSet set = new AnimatorSet();
        set.playSequentially(green, tick);
        set.addListener(new AnimationEndListener(new AnimationEndHandler(this, green, tick)));
        play(set);
    }

    /** Starts loading again from a shown failure (the library's failed-button restart). */
    public void d() {
        cancelPending();
        f = false;
        markFraction = 0f;
        o.setColor(color);
        g = STATE_SHRUNK;
        a(true);
    }

    /** Back to the idle button with its caption, whatever state it is in. */
    public void reset() {
        cancelPending();
        stopRunning();
        g = STATE_IDLE;
        f = false;
        bodyFraction = 1f;
        markFraction = 0f;
        setTranslationX(0f);
        o.setColor(color);
        addShadow();
        invalidate();
    }

    /** Remembers the delayed reset FailedAnimatorListener posts, so reset() and d() can drop it. */
    @Override
    public boolean postDelayed(Runnable action, long delayMillis) {
        pending = action;
        return super.postDelayed(action, delayMillis);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopRunning();
        super.onDetachedFromWindow();
    }

    /** A wrap_content height is one button's height (56 dp). */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (56 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = 4 * density;
        float height = getHeight() - 2 * inset;
        if (height <= 0) {
            return;
        }
        float fullWidth = getWidth() - 2 * inset;
        float width = height + (fullWidth - height) * bodyFraction;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        rect.set(cx - width / 2, inset, cx + width / 2, inset + height);
        canvas.drawRoundRect(rect, height / 2, height / 2, o);
        float r = height / 4;
        if (g == STATE_IDLE || g == STATE_SHRINKING) {
            textPaint.setAlpha((int) (255 * bodyFraction));
            canvas.drawText(text, cx, cy - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        } else if (g == STATE_SHRUNK || g == STATE_LOADING) {
            rect.set(cx - r, cy - r, cx + r, cy + r);
            canvas.drawArc(rect, spinAngle, 270f, false, markPaint);
        } else if (g == STATE_SUCCEEDING || g == STATE_SUCCESS) {
            drawPart(canvas, cx - r, cy, cx - r / 3, cy + r * 2 / 3, Math.min(1f, markFraction * 3));
            drawPart(canvas, cx - r / 3, cy + r * 2 / 3, cx + r, cy - r * 2 / 3, (markFraction - 1f / 3) * 1.5f);
        } else if (g == STATE_FAILED) {
            drawPart(canvas, cx - r, cy - r, cx + r, cy + r, markFraction * 2);
            drawPart(canvas, cx + r, cy - r, cx - r, cy + r, markFraction * 2 - 1);
        }
    }

    private void drawPart(Canvas canvas, float x0, float y0, float x1, float y1, float part) {
        if (part > 0) {
            part = Math.min(1f, part);
            canvas.drawLine(x0, y0, x0 + (x1 - x0) * part, y0 + (y1 - y0) * part, markPaint);
        }
    }

    private ValueAnimator markAnimator() {
        markFraction = 0f;
        ValueAnimator mark = ValueAnimator.ofFloat(0f, 1f);
        mark.setDuration(300);
        mark.addUpdateListener(animation -> {
            markFraction = (float) animation.getAnimatedValue();
            invalidate();
        });
        return mark;
    }

    private boolean isLoading() {
        return g == STATE_SHRINKING || g == STATE_SHRUNK || g == STATE_LOADING;
    }

    private void play(Animator animator) {
        if (running != null && running.isStarted()) {
            stopRunning();
        }
        running = animator;
        animator.start();
    }

    /** Stops the running animation without its end step (cancel() would also run onAnimationEnd). */
    private void stopRunning() {
        if (running != null) {
            running.removeAllListeners();
            running.cancel();
            running = null;
        }
    }

    private void setBodyColor(ValueAnimator animation) {
        o.setColor((int) animation.getAnimatedValue());
        invalidate();
    }

    private void cancelPending() {
        if (pending != null) {
            removeCallbacks(pending);
            pending = null;
        }
    }

    private void addShadow() {
        o.setShadowLayer(2 * density, 0, 1 * density, 0x40000000);
    }
}
