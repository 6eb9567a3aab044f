/*
 * Lists an AppCompat MenuBuilder's items, reading either its visible items or its non-action
 * items. The menu's expanded item is hidden by shifting positions past it. updateSelectedIndex
 * runs in the constructor and on every notifyDataSetChanged, so the skipped position tracks the
 * menu. getView inflates or reuses a ListMenuItemView and turns on a group divider wherever the
 * group id changes from the row above.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.appcompat.view.menu.ListMenuItemView;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.view.menu.MenuView;

import java.util.ArrayList;

public class MenuAdapter extends BaseAdapter {

	public boolean forceShowIcon;

	// Layout id for list items
	public final int itemLayoutRes;

	// Whether items are read from the refreshed visible items instead of getNonActionItems()
	public final boolean fromCurrentMenu;

	// Inflater for the item views
	public final LayoutInflater inflater;

	// The menu whose items are listed
	public MenuBuilder menu;

	// Position of the menu's expanded item, which is left out of the list; -1 if none
	public int selectedIndex = -1;

	public MenuAdapter(MenuBuilder menu, LayoutInflater inflater, boolean fromCurrentMenu, int itemLayoutRes) {
		this.fromCurrentMenu = fromCurrentMenu;
		this.inflater = inflater;
		this.menu = menu;
		this.itemLayoutRes = itemLayoutRes;

		// This must run before first use, because getCount and getItem read selectedIndex.
		updateSelectedIndex();
	}

	@Override
	public void notifyDataSetChanged() {
		// The index is recomputed before super, so observers see the updated count.
		updateSelectedIndex();
		super.notifyDataSetChanged();
	}

	public void updateSelectedIndex() {
		MenuItemImpl expandedItem = menu.getExpandedItem();

		if (expandedItem != null) {
			ArrayList<MenuItemImpl> visibleItems = menu.getVisibleItems();
			int count = visibleItems.size();
			// The index found is a position in getVisibleItems; items are matched by identity.
			for (int i = 0; i < count; i++) {
				MenuItemImpl item = visibleItems.get(i);
				if (item == expandedItem) {
					selectedIndex = i;
					return;
				}
			}
		}

		// -1 means there is no expanded item, or it is not among the visible items.
		selectedIndex = -1;
	}

	@Override
	public int getCount() {
		ArrayList<MenuItemImpl> items;
		if (fromCurrentMenu) {
			items = menu.getVisibleItems();
		} else {
			items = menu.getNonActionItems();
		}

		if (selectedIndex < 0) {
			return items.size();
		} else {
			// One row fewer, because the expanded item is left out.
			return items.size() - 1;
		}
	}

	@Override
	public MenuItemImpl getItem(int i) {
		ArrayList<MenuItemImpl> items;
		if (fromCurrentMenu) {
			items = menu.getVisibleItems();
		} else {
			items = menu.getNonActionItems();
		}

		// For example, with selectedIndex 2, positions 0 and 1 map directly and position 2 returns
		// list item 3, skipping the expanded item.
		if (selectedIndex >= 0 && i >= selectedIndex) {
			return items.get(i + 1);
		} else {
			return items.get(i);
		}
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View convertView, ViewGroup viewGroup) {
		View v = convertView;
		if (v == null) {
			v = inflater.inflate(itemLayoutRes, viewGroup, false);
		}

		MenuItemImpl item = getItem(i);
		int group = item.getGroupId();

		// The first row is compared with itself, so it never gets a divider above it.
		int groupPrevious = (i - 1 >= 0) ? getItem(i - 1).getGroupId() : group;
		ListMenuItemView itemView = (ListMenuItemView)v;

		itemView.setGroupDividerEnabled(menu.isGroupDividerEnabled() && group != groupPrevious);

		MenuView.ItemView menuItemView = (MenuView.ItemView)v;

		// This only turns icons on; when the flag is false, a recycled view keeps its earlier
		// setting.
		if (forceShowIcon) {
			itemView.setForceShowIcon(true);
		}
		menuItemView.initialize(getItem(i), 0);
		return v;
	}
}
