// Stand-in for AppCompat's ActionMenuPresenter as MenuPresenterBase reaches into it (there the
// overflow button and the popup callback are package-private): the presenter of a toolbar's action
// buttons. Its popup callback gives an action button the sub-menu popup that is open, if any.
package unnamed;

import android.content.Context;
import android.view.View;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.view.menu.ShowableListMenu;

public abstract class ToolbarMenuPresenter extends MenuPresenterBase {
    public View overflowButton;
    public ActionPopupCallback popupCallback;
    /** The action button's sub-menu popup while it is shown, else null. */
    public ShowableListMenu actionButtonPopup;

    public ToolbarMenuPresenter(Context context) {
        super(context, androidx.appcompat.R.layout.abc_action_menu_layout, androidx.appcompat.R.layout.abc_action_menu_item_layout);
    }

    public class ActionPopupCallback extends ActionMenuItemView.PopupCallback {
        @Override
        public ShowableListMenu getPopup() {
            return actionButtonPopup;
        }
    }
}
