/*
 * Popup list contract: show, dismiss, check visibility, reach its ListView.
 */
package unnamed;

import android.widget.ListView;

public interface ListPopup {
  void show();

  boolean isShowing();

  void dismiss();

  ListView getListView();
}
