// Stand-in for the add/remove pair of androidx.transition's ViewGroupOverlayImpl: views drawn over a
// view group without being its children (ViewWrapper implements it).
package unnamed;

import android.view.View;

public interface ViewListener {
    void attachView(View view);

    void detachView(View view);
}
