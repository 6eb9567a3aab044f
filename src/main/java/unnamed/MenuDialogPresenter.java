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

import androidx.appcompat.app.AlertController;
import androidx.appcompat.view.menu.ExpandedMenuView;

import java.util.ArrayList;

public class MenuDialogPresenter implements MenuPresenter, AdapterView.OnItemClickListener {
   public Context context;
   public LayoutInflater inflater;
   public ActionMenu menu;
   public MenuAdapter adapter;
   public ExpandedMenuView menuView;
   public int itemOffset;
   public int themeRes;
   public int itemLayoutRes;
   public MenuPresenterCallback callback;

   public MenuDialogPresenter(Context context, int itemLayoutRes) {
      this.itemLayoutRes = itemLayoutRes;
      this.themeRes = 0;
      this.context = context;
      this.inflater = LayoutInflater.from(this.context);
   }

   @Override
   public void onCloseMenu(ActionMenu closedMenu, boolean allMenusAreClosing) {
      if(this.callback != null) {
         this.callback.onCloseMenu(closedMenu, allMenusAreClosing);
      }

   }

   @Override
   public boolean onSubMenuSelected(SubMenuBuilder subMenu) {
      if(!subMenu.hasVisibleItems()) {
         return false;
      } else {
         SubMenuHelper helper = new SubMenuHelper(subMenu);
         AlertDialog2.Builder builder = new AlertDialog2.Builder(helper.menu.context);
         helper.presenter = new MenuDialogPresenter(builder.params.a, LayoutResources.abc_list_menu_item_layout);
         helper.presenter.setCallback(helper);
         ActionMenu helperMenu = helper.menu;
         MenuDialogPresenter presenter = helper.presenter;
         helperMenu.addMenuPresenter(presenter, helper.menu.context);
         ListAdapter listAdapter = helper.presenter.createListAdapter();
         AlertController.b params = builder.params;
         params.r = listAdapter;
         params.s = helper;
         if(helper.menu.headerView != null) {
            params.g = helper.menu.headerView;
         } else {
            params.d = helper.menu.headerTitle;
            params.f = helper.menu.headerIcon;
         }

         builder.params.p = helper;
         helper.dialog = builder.create();
         helper.dialog.setOnDismissListener(helper);
         // attached dialog window that may sit above the input method
         WindowManager.LayoutParams attributes = helper.dialog.getWindow().getAttributes();
         attributes.type = 1003;
         attributes.flags |= 131072;
         helper.dialog.show();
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
   public void setCallback(MenuPresenterCallback callback) {
      this.callback = callback;
   }

   public ListAdapter createListAdapter() {
      if(this.adapter == null) {
         this.adapter = new MenuAdapter();
      }

      return this.adapter;
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      this.menu.performItemAction(this.adapter.getItem(position), this, 0);
   }

   @Override
   public void initForMenu(Context context, ActionMenu menu) {
      LayoutInflater layoutInflater;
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
      if(this.adapter != null) {
         this.adapter.notifyDataSetChanged();
      }

   }

   @Override
   public boolean collapseItemActionView(ActionMenu menu, MenuItemImpl item) {
      return false;
   }

   @Override
   public boolean flagActionItems() {
      return false;
   }

   @Override
   public boolean expandItemActionView(ActionMenu menu, MenuItemImpl item) {
      return false;
   }

   @Override
   public int getId() {
      return 0;
   }

   @Override
   public Parcelable onSaveInstanceState() {
      if(this.menuView == null) {
         return null;
      } else {
         Bundle state = new Bundle();
         SparseArray<Parcelable> viewStates = new SparseArray<>();
         if(this.menuView != null) {
            this.menuView.saveHierarchyState(viewStates);
         }

         state.putSparseParcelableArray("android:menu:list", viewStates);
         return state;
      }
   }

   @Override
   public void onRestoreInstanceState(Parcelable state) {
      SparseArray<Parcelable> viewStates = ((Bundle)state).getSparseParcelableArray("android:menu:list");
      if(viewStates != null) {
         this.menuView.restoreHierarchyState(viewStates);
      }

   }

   public class MenuAdapter extends BaseAdapter {
      public int expandedItemIndex = -1;

      public MenuAdapter() {
         this.updateExpandedIndex();
      }

      public void updateExpandedIndex() {
         ActionMenu currentMenu = MenuDialogPresenter.this.menu;
         MenuItemImpl expandedItem = currentMenu.expandedItem;
         if(expandedItem != null) {
            currentMenu.ensureItems();
            ArrayList items = currentMenu.items;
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
         ActionMenu currentMenu = MenuDialogPresenter.this.menu;
         currentMenu.ensureItems();
         ArrayList items = currentMenu.items;
         int index = position + MenuDialogPresenter.this.itemOffset;
         int expandedIndex = this.expandedItemIndex;
         return (MenuItemImpl)items.get(expandedIndex >= 0 && index >= expandedIndex?index + 1:index);
      }

      @Override
      public int getCount() {
         ActionMenu currentMenu = MenuDialogPresenter.this.menu;
         currentMenu.ensureItems();
         int count = currentMenu.items.size() - MenuDialogPresenter.this.itemOffset;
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
         if(convertView == null) {
            MenuDialogPresenter presenter = MenuDialogPresenter.this;
            view = presenter.inflater.inflate(presenter.itemLayoutRes, parent, false);
         }

         MenuView.MenuItemView itemView = (MenuView.MenuItemView)view;
         itemView.initialize(this.getItem(position), 0);
         return view;
      }

      @Override
      public void notifyDataSetChanged() {
         this.updateExpandedIndex();
         super.notifyDataSetChanged();
      }
   }
}
