/*
 * Shows a MenuBuilder's non-action items as a list, either in an ExpandedMenuView it inflates or
 * through an adapter given to a dialog. The owning menu calls initForMenu to attach itself. After
 * that, MenuAdapter reads items straight from that menu on every call, so the list follows menu
 * changes once notifyDataSetChanged runs. A click goes back to the menu through performItemAction.
 * Choosing a sub menu opens it in an AlertDialog run by a second presenter of this class, and
 * close and open events are passed on to the registered Callback.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.ExpandedMenuView;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.view.menu.MenuPresenter;
import androidx.appcompat.view.menu.MenuView;
import androidx.appcompat.view.menu.SubMenuBuilder;

import java.util.ArrayList;

public class MenuDialogPresenter implements MenuPresenter, AdapterView.OnItemClickListener {
   public Context context;
   public LayoutInflater inflater;
   public MenuBuilder menu;
   public MenuAdapter adapter;
   public ExpandedMenuView menuView;
   /**
    * Number of leading non-action items hidden from the list; MenuAdapter adds it to every
    * position and subtracts it from the count.
    */
   public int itemOffset;
   public int themeRes;
   public int itemLayoutRes;
   public Callback callback;

   /**
    * themeRes starts at 0, so initForMenu keeps the passed context unless themeRes is set before
    * it runs.
    */
   public MenuDialogPresenter(Context context, int itemLayoutRes) {
      this.itemLayoutRes = itemLayoutRes;
      this.themeRes = 0;
      this.context = context;
      this.inflater = LayoutInflater.from(this.context);
   }

   @Override
   public void onCloseMenu(MenuBuilder closedMenu, boolean allMenusAreClosing) {
      if(this.callback != null) {
         this.callback.onCloseMenu(closedMenu, allMenusAreClosing);
      }

   }

   @Override
   public boolean onSubMenuSelected(SubMenuBuilder subMenu) {
      // Returning false without building a dialog lets the caller treat a sub menu with nothing
      // visible as not opened.
      if(!subMenu.hasVisibleItems()) {
         return false;
      } else {
         SubMenuHelper helper = new SubMenuHelper(subMenu);
         AlertDialog.Builder builder = new AlertDialog.Builder(helper.menu.getContext());
         // The nested presenter inflates each row from the appcompat list item layout and reports
         // menu closes back to the helper.
         helper.presenter = new MenuDialogPresenter(builder.getContext(), androidx.appcompat.R.layout.abc_list_menu_item_layout);
         helper.presenter.setCallback(helper);
         MenuBuilder helperMenu = helper.menu;
         MenuDialogPresenter presenter = helper.presenter;
         // addMenuPresenter calls initForMenu on the nested presenter, which sets its menu. This
         // must come before createListAdapter, because the MenuAdapter constructor reads that menu
         // to find the expanded item.
         helperMenu.addMenuPresenter(presenter, helper.menu.getContext());
         ListAdapter listAdapter = helper.presenter.createListAdapter();
         builder.setAdapter(listAdapter, helper);
         // A custom header view replaces both the title and the icon; without one, the sub menu's
         // header title and icon are used.
         if(helper.menu.getHeaderView() != null) {
            builder.setCustomTitle(helper.menu.getHeaderView());
         } else {
            builder.setTitle(helper.menu.getHeaderTitle());
            builder.setIcon(helper.menu.getHeaderIcon());
         }

         builder.setOnKeyListener(helper);
         // The dialog must exist before its window attributes can be changed, and they are changed
         // before show so the window opens with them.
         helper.dialog = builder.create();
         helper.dialog.setOnDismissListener(helper);
         // attached dialog window that may sit above the input method
         WindowManager.LayoutParams attributes = helper.dialog.getWindow().getAttributes();
         attributes.type = 1003;
         attributes.flags |= 131072;
         helper.dialog.show();
         // The callback hears of the sub menu only once its dialog is showing.
         if(this.callback != null) {
            this.callback.onOpenSubMenu(subMenu);
         }

         return true;
      }
   }

   @Override
   public void updateMenuView(boolean cleared) {
      if(this.adapter != null) {
         this.adapter.notifyDataSetChanged();
      }

   }

   @Override
   public void setCallback(Callback callback) {
      this.callback = callback;
   }

   /**
    * Lazily creates one adapter and returns that same instance afterwards, so the dialog and
    * getMenuView share it. The menu must already be set, because the adapter's constructor reads
    * it.
    */
   public ListAdapter createListAdapter() {
      if(this.adapter == null) {
         this.adapter = new MenuAdapter();
      }

      return this.adapter;
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // The adapter maps the clicked position past the offset and the expanded item, so the action
      // runs on the item that row showed.
      this.menu.performItemAction(this.adapter.getItem(position), this, 0);
   }

   @Override
   public void initForMenu(Context context, MenuBuilder menu) {
      LayoutInflater layoutInflater;
      // With a theme, the context is wrapped and a fresh inflater is always made. Without one, the
      // context is replaced only if one was already set, and the existing inflater is kept.
      if(this.themeRes != 0) {
         this.context = new ContextThemeWrapper(context, this.themeRes);
         layoutInflater = LayoutInflater.from(this.context);
         this.inflater = layoutInflater;
      } else if(this.context != null) {
         this.context = context;
         if(this.inflater == null) {
            layoutInflater = LayoutInflater.from(this.context);
            this.inflater = layoutInflater;
         }
      }

      this.menu = menu;
      // An adapter made before this menu arrived is refreshed, so it recomputes the expanded index
      // and the count from the new menu.
      if(this.adapter != null) {
         this.adapter.notifyDataSetChanged();
      }

   }

   @Override
   public boolean collapseItemActionView(MenuBuilder menu, MenuItemImpl item) {
      return false;
   }

   @Override
   public boolean flagActionItems() {
      return false;
   }

   @Override
   public boolean expandItemActionView(MenuBuilder menu, MenuItemImpl item) {
      return false;
   }

   @Override
   public int getId() {
      return 0;
   }

   @Override
   public MenuView getMenuView(ViewGroup root) {
      // The view is inflated once, wired to the shared adapter and to this click handler, and
      // reused on later calls.
      if(this.menuView == null) {
         this.menuView = (ExpandedMenuView)this.inflater.inflate(androidx.appcompat.R.layout.abc_expanded_menu_layout, root, false);
         this.menuView.setAdapter(this.createListAdapter());
         this.menuView.setOnItemClickListener(this);
      }

      return this.menuView;
   }

   @Override
   public Parcelable onSaveInstanceState() {
      // Nothing is saved if no view was ever created; the caller gets null.
      if(this.menuView == null) {
         return null;
      } else {
         Bundle state = new Bundle();
         SparseArray<Parcelable> viewStates = new SparseArray<>();
         if(this.menuView != null) {
            this.menuView.saveHierarchyState(viewStates);
         }

         // The list's view states are stored under one fixed key, which onRestoreInstanceState
         // reads back.
         state.putSparseParcelableArray("android:menu:list", viewStates);
         return state;
      }
   }

   @Override
   public void onRestoreInstanceState(Parcelable state) {
      // The state is expected to be the Bundle from onSaveInstanceState; a Bundle without the key
      // leaves the view unchanged.
      SparseArray<Parcelable> viewStates = ((Bundle)state).getSparseParcelableArray("android:menu:list");
      if(viewStates != null) {
         this.menuView.restoreHierarchyState(viewStates);
      }

   }

   /**
    * Adapter over the menu's non-action items that hides the first itemOffset entries and the
    * menu's expanded item.
    */
   public class MenuAdapter extends BaseAdapter {
      /**
       * Index of the expanded item among the non-action items, or -1 when none is expanded.
       */
      public int expandedItemIndex = -1;

      public MenuAdapter() {
         this.updateExpandedIndex();
      }

      /**
       * Finds the expanded item by identity; if none is set, or it is not among the non-action
       * items, the index falls back to -1.
       */
      public void updateExpandedIndex() {
         MenuBuilder currentMenu = MenuDialogPresenter.this.menu;
         MenuItemImpl expandedItem = currentMenu.getExpandedItem();
         if(expandedItem != null) {
            ArrayList items = currentMenu.getNonActionItems();
            int count = items.size();

            for(int index = 0; index < count; ++index) {
               MenuItemImpl item = (MenuItemImpl)items.get(index);
               if(item == expandedItem) {
                  this.expandedItemIndex = index;
                  return;
               }
            }
         }

         this.expandedItemIndex = -1;
      }

      @Override
      public MenuItemImpl getItem(int position) {
         MenuBuilder currentMenu = MenuDialogPresenter.this.menu;
         ArrayList items = currentMenu.getNonActionItems();
         int index = position + MenuDialogPresenter.this.itemOffset;
         int expandedIndex = this.expandedItemIndex;
         // Positions at or after the expanded item skip one slot. Example: items A, B, C, D with B
         // expanded (index 1) and offset 0: position 0 gives A, position 1 maps to index 2 and
         // gives C, and position 2 gives D.
         return (MenuItemImpl)items.get(expandedIndex >= 0 && index >= expandedIndex?index + 1:index);
      }

      @Override
      public int getCount() {
         MenuBuilder currentMenu = MenuDialogPresenter.this.menu;
         // In the same example the count is 4 - 0 - 1 = 3, which matches the positions getItem can
         // map.
         int count = currentMenu.getNonActionItems().size() - MenuDialogPresenter.this.itemOffset;
         if(this.expandedItemIndex < 0) {
            return count;
         } else {
            --count;
            return count;
         }
      }

      @Override
      public long getItemId(int position) {
         return (long)position;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         View view = convertView;
         // A recycled row is reused and only re-initialized with its item; the item layout must
         // produce a MenuView.ItemView for the cast below.
         if(convertView == null) {
            MenuDialogPresenter presenter = MenuDialogPresenter.this;
            view = presenter.inflater.inflate(presenter.itemLayoutRes, parent, false);
         }

         MenuView.ItemView itemView = (MenuView.ItemView)view;
         itemView.initialize(this.getItem(position), 0);
         return view;
      }

      @Override
      public void notifyDataSetChanged() {
         // The expanded index is recomputed before listeners are told, so getCount and getItem
         // already agree with the menu when the list queries them again.
         this.updateExpandedIndex();
         super.notifyDataSetChanged();
      }
   }
}
