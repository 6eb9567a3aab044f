/*
 * osmdroid overlay whose two hooks share the enabled flag and activity.points. A single tap adds a
 * point and calls drawPolygon; draw paints each point as a green dot of 5 dp radius. While enabled
 * is false, neither does anything and taps pass through.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

import telsanix.activity.goHomeActivity;

/**
 * The point editor of the "go home" area: while enabled, every single tap on the map adds the
 * tapped place to the screen's points and redraws the polygon; the points are drawn as dots.
 * The screen's list is read on every tap, since the screen replaces it when the area is reset.
 */
public class PointEditOverlay extends Overlay {

    public final goHomeActivity activity;
    /** Taps add points only while this is true. */
    public boolean enabled;

    /**
     * The paint and the reused screenPoint are made once, so draw creates no objects for each
     * point.
     */
    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final Point screenPoint = new Point();

    public PointEditOverlay(Context context, goHomeActivity activity) {
        super();
        this.activity = activity;
        pointPaint.setColor(Color.GREEN);
        pointPaint.setStyle(Paint.Style.FILL);
        // 5 dp in pixels: 10 px at density 2.
        radius = 5 * context.getResources().getDisplayMetrics().density;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
        if (!enabled || activity == null) {
            // Returning false leaves the tap to the map and the other overlays.
            return false;
        }
        // fromPixels returns an IGeoPoint; the cast gives the GeoPoint type the points list holds.
        GeoPoint p = (GeoPoint) mapView.getProjection().fromPixels((int) e.getX(), (int) e.getY());
        activity.points.add(p);
        activity.drawPolygon();
        // true consumes the tap, so no other overlay acts on it.
        return true;
    }

    @Override
    public void draw(Canvas canvas, Projection projection) {
        if (!enabled || activity == null) {
            return;
        }
        for (GeoPoint p : activity.points) {
            // toPixels writes into the shared Point, which is reused for every dot; draw runs on
            // the UI thread only.
            projection.toPixels(p, screenPoint);
            canvas.drawCircle(screenPoint.x, screenPoint.y, radius, pointPaint);
        }
    }
}
