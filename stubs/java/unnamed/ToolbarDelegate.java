// Stand-in for AppCompat's ToolbarWidgetWrapper as HomeClickListener reads it (the wrapper's fields
// are package-private): the toolbar, its title, the window callback and whether the menu has been
// prepared. It installs HomeClickListener on the toolbar's navigation button, as the wrapper does.
package unnamed;

import android.view.Window;

import androidx.appcompat.widget.Toolbar;

public class ToolbarDelegate {
    public final Toolbar toolbar;
    public CharSequence title;
    public Window.Callback windowCallback;
    public boolean menuPrepared;

    public ToolbarDelegate(Toolbar toolbar) {
        this.toolbar = toolbar;
        this.title = toolbar.getTitle();
        toolbar.setNavigationOnClickListener(new HomeClickListener(this));
    }
}
