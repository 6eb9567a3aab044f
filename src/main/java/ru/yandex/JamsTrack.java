/*
 * Filled by the track parser: each addPoint projects a geographic point to world pixels with the
 * shared scratch point, appends x then y, and widens the bounding box.
 */
package ru.yandex;

import ru.yandex.yandexmapkit.utils.CoordConversion;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.Point;

/**
 * One congestion segment. Holds the decoded polyline as a flat
 * {@code int[x0,y0,x1,y1,...]} array in world pixels together with its
 * bounding box.
 */
public final class JamsTrack {

	public JamsTrackPart[] parts;
	/** Flat world-pixel coords [x0,y0,x1,y1,...]. */
	public int[] coords;
	public int coordCount;
	public int minX, minY, maxX, maxY;
	public Point scratchPoint;
	public int styleId;
	public float avgSpeed;
	public int streetCategory;

	public JamsTrack(final int styleId, final float avgSpeed, final int streetCategory, final int postCount) {
		// At least two ints, so the first point always fits.
		this.coords = new int[postCount < 2 ? 2 : postCount];
		this.coordCount = 0;
		this.minX = this.minY = Integer.MAX_VALUE;
		// The maxima start at 0, so a track whose points all have negative x keeps maxX at 0.
		this.maxX = this.maxY = 0;
		this.scratchPoint = new Point();
		this.styleId = styleId;
		this.avgSpeed = avgSpeed;
		this.streetCategory = streetCategory;
	}

	public void addPoint(final GeoPoint gp) {
		// Grows when fewer than two slots remain. For a length of 2, the first point fits, and the
		// second doubles the array to 4 before storing.
		if (coordCount >= coords.length - 1) {
			final int[] t = new int[coords.length << 1];
			System.arraycopy(coords, 0, t, 0, coords.length);
			coords = t;
		}
		final Point p = CoordConversion.toXY(gp, scratchPoint);
		final int x = (int) p.x, y = (int) p.y;
		if (x < minX)
			minX = x;
		if (y < minY)
			minY = y;
		if (x > maxX)
			maxX = x;
		if (y > maxY)
			maxY = y;
		coords[coordCount++] = x;
		coords[coordCount++] = y;
	}

}
