/*
 * One click listener shared by the map's buttons. It compares the clicked view with each button on
 * the controller. Depending on the match, it zooms in, zooms out, calls findMe on the my-location
 * overlay, or flips jams visibility.
 */
package ru.yandex;

import android.view.View;

import ru.yandex.yandexmapkit.MapController;

public class ZoomControlsListener implements View.OnClickListener {

	public final MapController controller;

	public ZoomControlsListener(final MapController controller) {
		super();
		this.controller = controller;
	}
	
        @Override
	public void onClick(final View v) {
		if (v.equals(controller.zoomInButton)) {
			controller.zoomIn();
		} else if (v.equals(controller.zoomOutButton)) {
			controller.zoomOut();
		} else if (v.equals(controller.findMeButton)) {
			controller.mOverlayManager.getMyLocation().findMe();
		} else if (v.equals(controller.semaphoreButton)) {
			// Toggles: visible jams become hidden and hidden ones become shown.
			controller.setJamsVisible(!controller.jams.isVisible());
		}
	}
}
