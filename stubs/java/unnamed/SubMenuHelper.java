// Stand-in for AppCompat's package-private MenuDialogHelper: shows a sub-menu as a list dialog
// (MenuDialogPresenter.onSubMenuSelected builds it). A tap runs the item, back closes the menu, and
// closing the menu dismisses the dialog.
package unnamed;

import android.content.DialogInterface;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPresenter;

public class SubMenuHelper implements DialogInterface.OnKeyListener, DialogInterface.OnClickListener,
        DialogInterface.OnDismissListener, MenuPresenter.Callback {
    public final MenuBuilder menu;
    public MenuDialogPresenter presenter;
    public AlertDialog dialog;

    public SubMenuHelper(MenuBuilder menu) {
        this.menu = menu;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        menu.performItemAction(presenter.adapter.getItem(which), 0);
    }

    @Override
    public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
            // Any key-up that is not canceled closes the menu here, unlike MenuDialogHelper, which
            // starts tracking the key-down through the decor view's dispatcher state and closes
            // the menu only on a tracked key-up.
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                menu.close(true);
                dialogInterface.dismiss();
                return true;
            }
        }
        return menu.performShortcut(keyCode, event, 0);
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        presenter.onCloseMenu(menu, true);
    }

    @Override
    public void onCloseMenu(MenuBuilder closedMenu, boolean allMenusAreClosing) {
        if ((allMenusAreClosing || closedMenu == menu) && dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public boolean onOpenSubMenu(MenuBuilder subMenu) {
        return false;
    }
}
