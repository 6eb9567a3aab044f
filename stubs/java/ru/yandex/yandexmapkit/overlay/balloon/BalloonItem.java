package ru.yandex.yandexmapkit.overlay.balloon;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import ru.yandex.BalloonClickListener;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

/**
 * Stand-in for Yandex MapKit's BalloonItem: a text balloon over a point. p is the grow animation in
 * percent (100 = full size); q holds the listener of each clickable view of the balloon.
 */
public class BalloonItem extends OverlayItem {
    public float p = 100.0F;
    public final Map<View, OnBalloonListener> q = new HashMap<View, OnBalloonListener>();
    public final Context context;
    public CharSequence text = "";
    private boolean changed = true;

    public BalloonItem(Context context, GeoPoint point) {
        super(point, null);
        this.context = context;
    }

    /** True when the balloon's view must be built again. */
    public boolean a() {
        return changed;
    }

    public void setChange(boolean changed) {
        this.changed = changed;
    }

    /** Builds the balloon's view, at most maxWidth by maxHeight pixels. */
    public View a(int maxWidth, int maxHeight) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.BLACK);
        view.setMaxWidth(maxWidth);
        view.setMaxHeight(maxHeight);
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(pad);
        background.setStroke(1, Color.GRAY);
        view.setBackground(background);
        view.setOnClickListener(new BalloonClickListener(this));
        return view;
    }
}
