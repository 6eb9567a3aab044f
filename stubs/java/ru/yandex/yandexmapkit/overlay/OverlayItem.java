package ru.yandex.yandexmapkit.overlay;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import ru.yandex.SequenceCounter;
import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Point;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/**
 * Stand-in for Yandex MapKit's OverlayItem: a drawable at a geographic point. The drawable is
 * centred on the point's screen position and then moved by the offsets: offsetX to the right,
 * offsetY up (so a pin is lifted onto its tip by half its height). Items sort by priority, then by
 * creation, and later ones are drawn on top.
 */
public class OverlayItem implements Comparable<OverlayItem> {
    /** The bounds rectangle, reused by every getRectBounds call. */
    public final Rect i = new Rect();
    private GeoPoint geoPoint;
    private Drawable drawable;
    private int offsetX;
    private int offsetY;
    private boolean visible = true;
    private byte priority;
    private ScreenPoint screenPoint = new ScreenPoint(0, 0);
    private final int order = SequenceCounter.next();

    public OverlayItem(GeoPoint geoPoint, Drawable drawable) {
        this.geoPoint = geoPoint;
        this.drawable = drawable;
    }

    public GeoPoint getGeoPoint() {
        return geoPoint;
    }

    public void setGeoPoint(GeoPoint geoPoint) {
        this.geoPoint = geoPoint;
    }

    /** The point in world units. */
    public Point getPoint() {
        return CoordConversion.toXY(geoPoint, new Point());
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    public void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    public void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public int getOffsetCenterX() {
        return drawable == null ? 0 : drawable.getIntrinsicWidth() / 2;
    }

    public int getOffsetCenterY() {
        return drawable == null ? 0 : drawable.getIntrinsicHeight() / 2;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public byte getPriority() {
        return priority;
    }

    public void setPriority(byte priority) {
        this.priority = priority;
    }

    public ScreenPoint getScreenPoint() {
        return screenPoint;
    }

    public void setScreenPoint(ScreenPoint screenPoint) {
        this.screenPoint = screenPoint;
    }

    public Rect getRectBounds() {
        int left = (int) screenPoint.getX() - getOffsetCenterX() + offsetX;
        int top = (int) screenPoint.getY() - getOffsetCenterY() - offsetY;
        i.set(left, top, left + 2 * getOffsetCenterX(), top + 2 * getOffsetCenterY());
        return i;
    }

    @Override
    public int compareTo(OverlayItem other) {
        if (priority != other.priority) {
            return priority < other.priority ? -1 : 1;
        }
        return order < other.order ? -1 : (order == other.order ? 0 : 1);
    }
}
