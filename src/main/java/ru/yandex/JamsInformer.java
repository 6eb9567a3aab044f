package ru.yandex;

/**
 * An immutable value type representing a traffic-jam informer point. Each
 * informer holds geographic coordinates (lat/lon), a jam value, and a
 * pre-computed color index derived from the color string received from the
 * server.
 * <p>
 * Color index mapping:
 * <ul>
 * <li>1 — red</li>
 * <li>2 — yellow</li>
 * <li>3 — green</li>
 * <li>6 — any other value, including "false"</li>
 * </ul>
 *
 */
public final class JamsInformer {

	// --- Immutable geographic and value fields ---

	/**
	 * Latitude of the informer point, in decimal degrees.
	 */
	public final double lat;

	/**
	 * Longitude of the informer point, in decimal degrees.
	 */
	public final double lon;

	/**
	 * Jam value as provided by the server.
	 */
	public final int value;

	/**
	 * Pre-computed color index derived from the color string. Values: 1 =
	 * red, 2 = yellow, 3 = green, 6 = anything else.
	 */
	public final int colorCode;

	/**
	 * Constructs a new informer point.
	 *
	 * @param lat
	 *            latitude in decimal degrees
	 * @param lon
	 *            longitude in decimal degrees
	 * @param value
	 *            jam value as provided by the server
	 * @param level
	 *            color string of the informer
	 */
	public JamsInformer(double lat, double lon, int value, String level) {
		this.lat = lat;
		this.lon = lon;
		this.value = value;
		if ("red".equals(level)) {
			this.colorCode = 1;
		} else if ("yellow".equals(level)) {
			this.colorCode = 2;
		} else if ("green".equals(level)) {
			this.colorCode = 3;
		} else if ("false".equals(level)) {
			this.colorCode = 6;
		} else {
			// Unknown status falls back to the same index as "false".
			this.colorCode = 6;
		}
	}
}
