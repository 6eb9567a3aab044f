package ru.yandex.yandexmapkit.overlay.balloon;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import ru.yandex.BalloonAnimator;
import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.overlay.Overlay;

/**
 * Stand-in for Yandex MapKit's BalloonOverlay: shows one balloon at a time in a container over the
 * map. The static one-letter members are the kit's accessors used by ru.yandex.BalloonAnimator and
 * ru.yandex.BalloonViewUpdater: a the grow animation in ms, b the style, d/e/f the controller,
 * a(o) whether the next balloon must be shown afresh, a(o, item) make it current, b(o, item) start
 * its animation, c(o) the container.
 */
public class BalloonOverlay extends Overlay {
    public static int a = 300;

    /** Sizes of the balloon: a the horizontal margin and b the height limit in pixels. */
    public static final class Style {
        public int a;
        public int b;

        /** The starting size of the grow animation, in tenths. */
        public float a() {
            return 1.0F;
        }
    }

    private final Style style = new Style();
    private final FrameLayout container;
    private boolean showAfresh = true;
    public BalloonItem current;

    public BalloonOverlay(MapController controller) {
        super(controller);
        float density = controller.getContext().getResources().getDisplayMetrics().density;
        style.a = (int) (32 * density);
        style.b = (int) (200 * density);
        container = new FrameLayout(controller.getContext());
        if (controller.getMapView() != null) {
            controller.getMapView().addView(container,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    public static Style b(BalloonOverlay o) {
        return o.style;
    }

    public static MapController d(BalloonOverlay o) {
        return o.getMapController();
    }

    public static MapController e(BalloonOverlay o) {
        return o.getMapController();
    }

    public static MapController f(BalloonOverlay o) {
        return o.getMapController();
    }

    public static boolean a(BalloonOverlay o) {
        return o.showAfresh;
    }

    public static void a(BalloonOverlay o, boolean showAfresh) {
        o.showAfresh = showAfresh;
    }

    public static void a(BalloonOverlay o, BalloonItem item) {
        o.current = item;
    }

    public static void b(BalloonOverlay o, BalloonItem item) {
        o.getMapController().getMapView().post(new BalloonAnimator(o, item, null));
    }

    public static ViewGroup c(BalloonOverlay o) {
        return o.container;
    }
}
