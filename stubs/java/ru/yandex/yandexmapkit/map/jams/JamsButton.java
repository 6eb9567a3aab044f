package ru.yandex.yandexmapkit.map.jams;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageButton;

import ru.yandex.JamsButtonBlinker;
import ru.yandex.JamsInformer;

/**
 * Stand-in for Yandex MapKit's traffic ("semaphore") button: a round light whose colour follows
 * the jams informer (state 1 red, 2 yellow, 3 green, 5 loading and blinking, 6 no data, 0 off).
 */
public class JamsButton extends ImageButton {
    public boolean released;
    public int state;
    public final Drawable[] drawables = new Drawable[7];
    public int blinkLevel;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public JamsButton(Context context) {
        super(context);
        int[] colors = {0xFF9E9E9E, 0xFFE53935, 0xFFFDD835, 0xFF43A047, 0xFF9E9E9E, 0, 0xFFBDBDBD};
        for (int i = 0; i < colors.length; i++) {
            drawables[i] = light(colors[i]);
        }
        LevelListDrawable loading = new LevelListDrawable();
        loading.addLevel(0, 0, light(0xFF9E9E9E));
        loading.addLevel(1, 1, light(0xFFFDD835));
        drawables[5] = loading;
        setImageDrawable(drawables[0]);
    }

    private Drawable light(int color) {
        GradientDrawable light = new GradientDrawable();
        light.setShape(GradientDrawable.OVAL);
        light.setColor(color);
        int size = (int) (24 * getResources().getDisplayMetrics().density);
        light.setSize(size, size);
        return light;
    }

    /** Shows the informer's colour; null shows the loading state. */
    public void update(JamsInformer informer) {
        int newState = informer == null ? 5 : informer.colorCode;
        if (newState < 0 || newState >= drawables.length) {
            newState = 6;
        }
        boolean startBlink = newState == 5 && state != 5;
        state = newState;
        setImageDrawable(drawables[state]);
        if (startBlink) {
            handler.post(new JamsButtonBlinker(this));
        }
    }
}
