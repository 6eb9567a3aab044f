// Stand-in for androidx.transition's ViewOverlayApi14 as ViewWrapper extends it: the overlay of a
// host view group; its helper adds and removes views on the platform ViewGroupOverlay.
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class ViewBase {
    public final ViewGroup host;
    public final ViewListener helper;

    public ViewBase(Context context, ViewGroup host, View requestingView) {
        this.host = host;
        // Context and requestingView are ignored here, unlike ViewOverlayApi14, which builds its
        // own OverlayViewGroup from them.
        this.helper = new ViewListener() {
            @Override
            public void attachView(View view) {
                host.getOverlay().add(view);
            }

            @Override
            public void detachView(View view) {
                host.getOverlay().remove(view);
            }
        };
    }
}
