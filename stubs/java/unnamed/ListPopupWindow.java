// Stand-in for AppCompat's ListPopupWindow with its drop-down list reachable (there mDropDownList and
// its DropDownListView class are package-private). After show(), mDropDownList wraps the shown list;
// hiding the list selection hides the list's selector drawable.
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ListView;

public class ListPopupWindow extends androidx.appcompat.widget.ListPopupWindow {
    public DropDownList mDropDownList;

    public ListPopupWindow(Context context) {
        super(context);
    }

    @Override
    public void show() {
        super.show();
        ListView list = getListView();
        mDropDownList = list == null ? null : new DropDownList(list);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        mDropDownList = null;
    }

    public static class DropDownList {
        public final ListView listView;

        public DropDownList(ListView listView) {
            this.listView = listView;
        }

        public void setListSelectionHidden(boolean hidden) {
            Drawable selector = listView.getSelector();
            if (selector != null) {
                selector.setAlpha(hidden ? 0 : 255);
            }
        }
    }
}
