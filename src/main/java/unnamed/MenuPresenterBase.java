/*
 * Base menu presenter that keeps a menu view's children in step with the menu's visible
 * action-button items. updateChildViews walks the visible items and asks getItemView to reuse or
 * inflate a view for each action button. It inserts that view at the matching child slot, then
 * removes the leftover children but keeps the overflow button. getItemView assumes the instance is
 * a ToolbarMenuPresenter whose menu view is an ActionMenuView and whose item views are
 * ActionMenuItemViews. The callback given to setCallback receives submenu opens.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.view.menu.MenuPresenter;
import androidx.appcompat.view.menu.MenuView;
import androidx.appcompat.view.menu.SubMenuBuilder;
import androidx.appcompat.widget.ActionMenuView;

import java.util.ArrayList;

public abstract class MenuPresenterBase implements MenuPresenter {

    public MenuPresenterBase(Context context, int menuLayoutRes, int itemLayoutRes) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.mMenuLayoutRes = menuLayoutRes;
        this.mItemLayoutRes = itemLayoutRes;
    }

    @Override
    public int getId() {
        // Returns the itemId field, which is 0 until something assigns it.
        return itemId;
    }

    @Override
    public void setCallback(MenuPresenter.Callback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onSubMenuSelected(SubMenuBuilder subMenu) {
        // A null submenu falls back to the whole menu. Without a callback nothing opens and the
        // result is false.
        if (callback != null) {
            return callback.onOpenSubMenu(subMenu != null ? subMenu : menu);
        }
        return false;
    }

    /**
     * Default answer is false for every item; subclasses may override it.
     */
    public boolean shouldHideItem(MenuBuilder menu, MenuItemImpl item) {
        return false;
    }

    public boolean shouldCollapseItem(MenuBuilder menu, MenuItemImpl item) {
        return false;
    }

    /**
     * Reuses convertView when it already implements MenuView.ItemView. Otherwise it inflates the
     * item layout without attaching it to parent, so the caller chooses where it is inserted.
     */
    public View getItemView(MenuItemImpl item, View convertView, ViewGroup parent) {
        MenuView.ItemView itemView;
        if (convertView instanceof MenuView.ItemView) {
            itemView = (MenuView.ItemView) convertView;
        } else {
            itemView = (MenuView.ItemView) mInflater.inflate(mItemLayoutRes, parent, false);
        }

        // The cast assumes every instance is a ToolbarMenuPresenter; any other subclass throws
        // ClassCastException here.
        ToolbarMenuPresenter presenter = (ToolbarMenuPresenter) this;

        itemView.initialize(item, 0);

        ActionMenuView actionMenuView = (ActionMenuView) presenter.menuView;
        ActionMenuItemView actionView = (ActionMenuItemView) itemView;
        actionView.setItemInvoker(actionMenuView);

        // One popup callback is created on first use and shared by all item views after that.
        if (presenter.popupCallback == null) {
            presenter.popupCallback = presenter.new ActionPopupCallback();
        }
        actionView.setPopupCallback(presenter.popupCallback);

        return (View) itemView;
    }

    public void updateChildViews(boolean cleared) {
        ViewGroup parent = (ViewGroup) menuView;

        // With no menu view there are no children to update.
        if (parent == null) return;

        // childIndex is the slot for the next action-button view. For visible items [button,
        // plain, button], the two buttons go into slots 0 and 1.
        int childIndex = 0;

        if (menu != null) {

            ArrayList<MenuItemImpl> visibleMenuItems = menu.getVisibleItems();

            int count = visibleMenuItems.size();

            for (int k = 0; k < count; k++) {
                MenuItemImpl menuItem = visibleMenuItems.get(k);
                if (menuItem.isActionButton()) {
                    // getChildAt returns null past the last child, and getItemView then inflates a
                    // fresh view.
                    final View child = parent.getChildAt(childIndex);

                    MenuItemImpl menuItemImpl = null;
                    if (child instanceof MenuView.ItemView) {
                        menuItemImpl = ((MenuView.ItemView) child).getItemData();
                    }
                    final View menuItemView = getItemView(menuItem, child, parent);

                    // A view bound to a different item than before drops its pressed state and
                    // jumps its drawables, so no transition from the old item shows.
                    if (menuItem != menuItemImpl) {
                        menuItemView.setPressed(false);
                        menuItemView.jumpDrawablesToCurrentState();
                    }

                    // A view that is not already in this slot is first detached from any parent it
                    // has, because a view with a parent cannot be added again.
                    if (menuItemView != child) {
                        ViewGroup viewParent = (ViewGroup) menuItemView.getParent();
                        if (viewParent != null) {
                            viewParent.removeView(menuItemView);
                        }
                        ((ViewGroup) menuView).addView(menuItemView, childIndex);
                    }

                    childIndex++;
                }
            }
        }

        // Remove leftover children, keeping the overflow button.
        while (childIndex < parent.getChildCount()) {
            ToolbarMenuPresenter presenter = (ToolbarMenuPresenter) this;

            // Removing a child shifts the later ones down, so childIndex advances only past the
            // kept overflow button. Every other surplus child is removed in place.
            boolean removed;
            if (parent.getChildAt(childIndex) == presenter.overflowButton) {
                removed = false;
            } else {
                parent.removeViewAt(childIndex);
                removed = true;
            }

            if (!removed) {
                childIndex++;
            }
        }
    }

    public Context mMenuContext;
    public Context mContext;
    public int itemId;
    public LayoutInflater mInflater;
    public MenuPresenter.Callback callback;

    public MenuBuilder menu;

    public MenuView menuView;

    public int mMenuLayoutRes;
    public int mItemLayoutRes;
}
