/*
 * Click listener that reports a click to the delegate's window callback as a selection of one
 * fixed home menu item.
 */
package unnamed;

import android.view.Menu;
import android.view.View;
import android.view.Window;

import androidx.appcompat.view.menu.ActionMenuItem;

public class HomeClickListener implements View.OnClickListener {
  public final ToolbarDelegate delegate;
  public final ActionMenuItem homeItem;

  public HomeClickListener(final ToolbarDelegate delegate) {
    super();

    this.delegate = delegate;
    // The home item is built once, using the android.R.id.home id and the delegate's title as it
    // is at construction.
    this.homeItem = new ActionMenuItem(delegate.toolbar.getContext(), 0, android.R.id.home, 0, 0, delegate.title);
  }

  @Override
  public void onClick(View v) {
    final Window.Callback callback = this.delegate.windowCallback;
    // The click is dropped when no callback is set or the delegate's menu is not yet prepared.
    if ((callback != null) && this.delegate.menuPrepared) {
      callback.onMenuItemSelected(Menu.NONE, this.homeItem);
    }
  }
}
