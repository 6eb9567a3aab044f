/*
 * Runnable that syncs the zoom buttons with the map model's zoom. At zoom 17 zoom-in is disabled,
 * at zoom 1 zoom-out is disabled, and at any other level both are enabled. Nothing happens while
 * screenButtons is null.
 */
package ru.yandex;

import ru.yandex.yandexmapkit.MapController;

public class ZoomButtonsUpdater implements Runnable {           
    public final MapController controller;

    public ZoomButtonsUpdater(final MapController controller) {
	super();
	this.controller = controller;
    }
    
    @Override
    public void run() {
	if (controller.screenButtons == null) {
	    return;
	}

	if (controller.mMapModel.getZoom() == 17) {
	    // If zoom-in is already disabled at 17, the method returns early and zoom-out is left as
	    // it is.
	    if (!controller.zoomInButton.isEnabled()) {
		return;
	    }
	    controller.zoomInButton.setEnabled(false);
	    if (!controller.zoomOutButton.isEnabled()) {
		controller.zoomOutButton.setEnabled(true);
	    }
	} else if (controller.mMapModel.getZoom() == 1) {
	    // Mirrors the zoom-17 case: a zoom-out that is already disabled ends the run without
	    // touching zoom-in.
	    if (!controller.zoomOutButton.isEnabled()) {
		return;
	    }
	    controller.zoomOutButton.setEnabled(false);
	    if (!controller.zoomInButton.isEnabled()) {
		controller.zoomInButton.setEnabled(true);
	    }
	} else {
	    if (!controller.zoomOutButton.isEnabled()) {
		controller.zoomOutButton.setEnabled(true);
	    }
	    if (!controller.zoomInButton.isEnabled()) {
		controller.zoomInButton.setEnabled(true);
	    }
	} 
        
    }
        
}
