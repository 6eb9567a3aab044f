package ru.yandex;

import ru.yandex.yandexmapkit.map.TileRenderEntry;
import ru.yandex.yandexmapkit.map.TileRenderListener;

/**
 * Per-tile-slot entry for traffic-jam overlay rendering. Extends the base
 * {@link TileRenderEntry} with a {@link #state} field that is reset to
 * {@code -1} by {@link #cleanup()} and copied by {@link #fillClone}.
 *
 */
public class JamsRenderEntry extends TileRenderEntry {

	/**
	 * Render state of this slot; {@code -1} after {@link #cleanup()}.
	 */
	public int state;

	/**
	 * Constructs a new render entry bound to the given tile-render listener.
	 *
	 * @param listener
	 *            the listener that owns this entry
	 */
	public JamsRenderEntry(TileRenderListener listener) {
		super(listener);
	}

	@Override
	public void cleanup() {
		super.cleanup();
		this.state = -1;
	}

	@Override
	public Object clone() {
		// The copy shares the same render listener as the original.
		JamsRenderEntry entry = new JamsRenderEntry(getRenderListener());
		fillClone(entry);
		return entry;
	}

	@Override
	public void fillClone(TileRenderEntry entry) {
		super.fillClone(entry);
		((JamsRenderEntry) entry).state = this.state;
	}
}
