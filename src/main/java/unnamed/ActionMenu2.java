/*
 * Builds a list dialog of actions for one row. addAction appends a title, a drawable and an action
 * id to three parallel lists, and createDialog turns them into an AlertDialog whose rows show each
 * title with its icon. A tap maps the row position back to the action id before calling
 * actionListener. menuItem builds a MenuItem proxy that answers only getItemId and getMenuInfo, so
 * a picked action can go through code written for context-menu items.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

/**
 * The action menu of a list row: the screen adds its actions (title, icon, action id), shows the
 * dialog under dialogId (showDialog / onCreateDialog → createDialog), and the picked action goes
 * to actionListener with the action id as "which".
 */
public class ActionMenu2 {

    public final Activity activity;
    public final int dialogId;
    /**
     * The three lists stay in step: index i of titles, icons and actionIds is one action, and only
     * addAction appends to them.
     */
    public final ArrayList<String> titles = new ArrayList<String>();
    public final ArrayList<Drawable> icons = new ArrayList<Drawable>();
    public final ArrayList<Integer> actionIds = new ArrayList<Integer>();
    public DialogInterface.OnClickListener actionListener;

    /**
     * Only the activity and dialogId are fixed here; actionListener stays null until the caller
     * sets it.
     */
    public ActionMenu2(Activity activity, int dialogId) {
        this.activity = activity;
        this.dialogId = dialogId;
    }

    public void addAction(Resources resources, String title, int icon, int actionId) {
        titles.add(title);
        icons.add(resources.getDrawable(icon));
        actionIds.add(actionId);
    }

    public Dialog createDialog() {
        // The adapter holds the titles list itself, so its rows follow the lists as they stand
        // when the dialog is built.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_item, android.R.id.text1, titles) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                // The icon is looked up by the same position as the title, which is why the lists
                // must have equal length.
                row.setCompoundDrawablesWithIntrinsicBounds(icons.get(position), null, null, null);
                row.setCompoundDrawablePadding(16);
                return row;
            }
        };
        // Because actionListener is read inside onClick, it may be set or replaced after the
        // dialog is created.
        return new AlertDialog.Builder(activity).setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (actionListener != null) {
                    // "which" is the tapped row position; the listener gets the action id in its
                    // place. For example, with actions added as 110 then 200, tapping the second
                    // row passes 200.
                    actionListener.onClick(dialog, actionIds.get(which));
                }
            }
        }).create();
    }

    /**
     * A menu item with this id and menu info, for running a picked action through the screen's
     * onContextItemSelected, which handles the same action ids for its context menu.
     */
    public static MenuItem menuItem(final int actionId, final ContextMenu.ContextMenuInfo info) {
        // Only getItemId and getMenuInfo carry data; every other MenuItem call falls through to a
        // default answer.
        return (MenuItem) Proxy.newProxyInstance(MenuItem.class.getClassLoader(), new Class<?>[]{MenuItem.class}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getName().equals("getItemId")) {
                    return actionId;
                } else if (method.getName().equals("getMenuInfo")) {
                    return info;
                }
                Class<?> type = method.getReturnType();
                // A proxy returning null for a primitive return type would throw on unboxing, so
                // boolean, int and char get false, 0 and the zero char instead.
                return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : type == char.class ? Character.valueOf((char) 0) : null;
            }
        });
    }
}
