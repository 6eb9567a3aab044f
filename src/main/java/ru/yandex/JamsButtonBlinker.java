/*
 * Flips the jams button's level-list icon between blink levels every 750 ms by reposting itself on
 * the button's handler. It stops once the button is released or leaves state 5.
 */
package ru.yandex;

import android.graphics.drawable.LevelListDrawable;

import ru.yandex.yandexmapkit.map.jams.JamsButton;

public class JamsButtonBlinker implements Runnable {
	public final JamsButton button;

	public JamsButtonBlinker(final JamsButton button) {
		this.button = button;
	}

	@Override
	public void run() {
		if (button.released || button.state != 5) {
			return;
		}
		final LevelListDrawable trafficIcon = (LevelListDrawable) button.drawables[5];
		button.blinkLevel = 1 - button.blinkLevel;
		trafficIcon.setLevel(button.blinkLevel);
		button.handler.postDelayed(this, 750);
	}
}
