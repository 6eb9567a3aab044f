package ru.yandex;

import android.content.Context;

import ru.yandex.yandexmapkit.map.Tile;

/**
 * Tile for traffic-jam overlay rendering. Extends the base {@link Tile} with
 * decoded data filled in by {@link #loadFrom}.
 *
 */
public class JamsTile extends Tile {

	/** Decoded tile data. {@code null} until first decode. */
	public JamsDecodedData decoded;

	/**
	 * Constructs a new JamsTile. Forwards every parameter to the base
	 * {@link Tile} constructor unchanged.
	 *
	 * @param ctx
	 *            Android context
	 * @param storage
	 *            tile storage manager
	 * @param id
	 *            tile ID
	 * @param tileI
	 *            tile grid column
	 * @param tileJ
	 *            tile grid row
	 * @param zoom
	 *            zoom level
	 * @param tLayer
	 *            layer index
	 * @param url
	 *            download URL
	 * @param downloadable
	 *            whether this tile can be downloaded
	 */
	public JamsTile(Context ctx, TileManager storage, long id, int tileI, int tileJ, int zoom, int tLayer, String url,
			boolean downloadable) {
		// The final false is fixed for every jams tile.
		super(ctx, storage, id, tileI, tileJ, zoom, tLayer, url, downloadable, false);
		this.decoded = null;
	}

	/**
	 * Decodes the tile bytes with the given decoder.
	 *
	 * @param decoder
	 *            the {@link JamsDecoder} to use
	 */
	public void loadFrom(JamsDecoder decoder) {
		// Tiles that were never requested are not decoded.
		if (!isRequested) {
			return;
		}

		// Already decoded tiles are kept; the decoder is still released.
		if (hasDecodedData()) {
			decoder.release();
			return;
		}

		try {
			byte[] body = readData();
			if (body != null && body.length > 0) {
				decoded = decoder.decode(body);
				// The decoder is released only after a successful decode; empty or missing bytes
				// and failures leave it unreleased.
				decoder.release();
			}
		} catch (Exception e) {
			// Parsing failed; decoded stays null.
		}
	}

	/**
	 * Returns whether this tile has decoded data.
	 * 
	 * @return {@code true} if {@link #decoded} is non-null
	 */
	public boolean hasDecodedData() {
		return decoded != null;
	}
}
