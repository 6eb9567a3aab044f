/*
 * ViewBase subclass that fulfils ViewListener by forwarding attachView and detachView to the
 * inherited helper, adding no logic of its own.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class ViewWrapper extends ViewBase implements ViewListener {
    public ViewWrapper(Context context, ViewGroup group, View view) {
        super(context, group, view);
    }

    @Override  // unnamed.ViewListener
    public void attachView(View view) {
        this.helper.attachView(view);
    }

    @Override  // unnamed.ViewListener
    public void detachView(View view) {
        this.helper.detachView(view);
    }
}
