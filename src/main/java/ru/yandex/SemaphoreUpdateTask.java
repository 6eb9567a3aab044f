/*
 * Runnable that, when run, updates the controller's semaphore button from the stored JamsInformer.
 * Both references are fixed at construction, so each run uses the same pair.
 */
package ru.yandex;

import ru.yandex.yandexmapkit.MapController;

public class SemaphoreUpdateTask implements Runnable {
	public final MapController controller;
	public final JamsInformer jamsListener;
	
	public SemaphoreUpdateTask(final MapController controller,
			final JamsInformer jamsListener) {
		super();
		this.controller = controller;
		this.jamsListener = jamsListener;
	}

        @Override
	public void run() {
		controller.semaphoreButton.update(jamsListener);
	}
}
