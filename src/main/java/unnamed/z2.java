package unnamed;

import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;

/** Listener for events on menu items. */
public interface z2 {
	/**
	 * Both callbacks receive the menu and the item the event concerns.
	 */
	void a(MenuBuilder menu, MenuItem item);

	void b(MenuBuilder menu, MenuItem item);
}
