package unnamed;

import android.view.MenuItem;

/** Listener for events on menu items. */
public interface z2 {
	/**
	 * Both callbacks receive the menu and the item the event concerns.
	 */
	void a(r1 menu, MenuItem item);

	void b(r1 menu, MenuItem item);
}
