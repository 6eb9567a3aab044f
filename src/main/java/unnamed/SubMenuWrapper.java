/*
 * Adapts a support-library SupportSubMenu to the framework SubMenu interface. The superclass
 * handles the menu as a whole, and each header and icon setter forwards to the wrapped submenu and
 * returns this wrapper, so chained calls stay on the framework type. The submenu's own item goes
 * through wrapMenuItem, so callers get a framework MenuItem.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import androidx.core.internal.view.SupportSubMenu;

public class SubMenuWrapper extends CompatMenuWrapper implements SubMenu {
	public final SupportSubMenu menu;

	public SubMenuWrapper(Context context, SupportSubMenu nativeMenu) {
		super(context, nativeMenu);
		// Kept typed as SupportSubMenu so the submenu-only methods can be called directly.
		this.menu = nativeMenu;
	}

	@Override
	public void clearHeader() {
		this.menu.clearHeader();
	}

	@Override
	public MenuItem getItem() {
		return wrapMenuItem(this.menu.getItem());
	}

	@Override
	public SubMenu setHeaderIcon(int iconRes) {
		this.menu.setHeaderIcon(iconRes);
		return this;
	}

	@Override
	public SubMenu setHeaderIcon(Drawable icon) {
		this.menu.setHeaderIcon(icon);
		return this;
	}

	@Override
	public SubMenu setHeaderTitle(int titleRes) {
		this.menu.setHeaderTitle(titleRes);
		return this;
	}

	@Override
	public SubMenu setHeaderTitle(CharSequence title) {
		this.menu.setHeaderTitle(title);
		return this;
	}

	@Override
	public SubMenu setHeaderView(View view) {
		this.menu.setHeaderView(view);
		return this;
	}

	@Override
	public SubMenu setIcon(int iconRes) {
		this.menu.setIcon(iconRes);
		return this;
	}

	@Override
	public SubMenu setIcon(Drawable icon) {
		this.menu.setIcon(icon);
		return this;
	}
}
