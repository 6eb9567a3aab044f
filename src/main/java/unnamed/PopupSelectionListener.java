/*
 * Makes the popup list's selection visible again whenever its adapter view reports a selected
 * item.
 */
package unnamed;

import android.view.View;
import android.widget.AdapterView;

public class PopupSelectionListener implements AdapterView.OnItemSelectedListener {
    
    public final ListPopupWindow popupWindow;
    
    public PopupSelectionListener(ListPopupWindow popupWindow) {
        this.popupWindow = popupWindow;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view,
            int position, long id) {
        // Position -1 means no valid item, and the popup may have no list; in either case nothing
        // changes.
        if (position != -1 && popupWindow.mDropDownList != null) {
            popupWindow.mDropDownList.setListSelectionHidden(false);
        }
    }
    
    @Override
    public void onNothingSelected(AdapterView<?> parent) {}
}
