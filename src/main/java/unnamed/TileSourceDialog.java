/*
 * When run, shows a list of tile names that cannot be cancelled. Picking one saves it as the
 * mapType setting and resets the map's tile source from the app's tileSourceProvider. Any dialog
 * already held in activity.active is dismissed and replaced, so the activity tracks only this one.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;

import telsanix.spectehnika.MapMyLocationChangeActivityOSM;

public class TileSourceDialog implements Runnable {

	public final MapMyLocationChangeActivityOSM activity;
	public final String title;
	public final String[] items;

	public TileSourceDialog(MapMyLocationChangeActivityOSM activity, String title, String[] items) {
		this.activity = activity;
		this.title = title;
		this.items = items;
	}

	@Override
	public void run() {
		// The builder uses the static activeInstance as its context, not the activity field.
		AlertDialog.Builder builder = new AlertDialog.Builder(MapMyLocationChangeActivityOSM.activeInstance);
		builder.setTitle(title);
		builder.setCancelable(false);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				try {
					String tileName = items[item];
					activity.app.saveSetting("mapType", tileName);
					activity.map.setTileSource(activity.app.tileSourceProvider.getTileSource());
				} catch (Exception e) {
					activity.app.logError(e);
				}
				dialog.dismiss();
			}
		});
		if (activity.active != null) {
			activity.active.dismiss();
		}
		activity.active = builder.create();
		activity.active.show();
	}
}
