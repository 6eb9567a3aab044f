/*
 * Defines an abstract contextual action mode. Subclasses supply its title, subtitle, custom view,
 * menu and inflater, and the nested callback interface receives the mode's create, prepare,
 * item-click and destroy events. The two public fields let callers keep a title-optional flag and
 * an arbitrary tag object alongside the mode.
 */
package unnamed;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

public abstract class ActionModeBase {
	
	/**
	 * A plain field; nothing in this class ties it to the abstract
	 * setTitleOptionalHint/isTitleOptional pair.
	 */
	public boolean titleOptional;
	
	/**
	 * Caller-owned object that nothing in this class reads.
	 */
	public Object tag;

    public abstract void setTitle(CharSequence title);

    public abstract void setTitle(int resId);

    public abstract void setSubtitle(CharSequence subtitle);

    public abstract void setSubtitle(int resId);

    public abstract void setCustomView(View view);

    public abstract void invalidate();

    public abstract void finish();

    public abstract Menu getMenu();

    public abstract CharSequence getTitle();

    public abstract CharSequence getSubtitle();

    public abstract View getCustomView();

    public abstract MenuInflater getMenuInflater();

    public abstract void setTitleOptionalHint(boolean titleOptional);

    public abstract boolean isTitleOptional();

    public interface ActionModeCallback {
        boolean onCreateActionMode(ActionModeBase mode, Menu menu);
        
        boolean onPrepareActionMode(ActionModeBase mode, Menu menu);
        
        boolean onActionItemClicked(ActionModeBase mode, MenuItem item);
        
        void onDestroyActionMode(ActionModeBase mode);
    }
}
