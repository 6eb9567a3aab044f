/*
 * Holds a single logo item and, before each draw, pins it to a screen point near the map view's
 * bottom-left corner.
 */
package ru.yandex;

import android.content.Context;

import java.util.List;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.R;
import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

/**
 * Overlay that draws the logo in the lower-left corner of the map.
 */

public class YandexLogoOverlay extends Overlay
{

	public YandexLogoOverlay(MapController mapcontroller)
	{
		super(mapcontroller);
		// Sets the priority to -128, the lowest byte value.
		setPriority((byte)-128);
		Context context = mapcontroller.getContext();
		logoItem = new YandexLogoItem(new GeoPoint(0.0D, 0.0D), context.getResources().getDrawable(R.drawable.ymk_ya_logo));
		addOverlayItem(logoItem);
		d.add(logoItem);
	}

	@Override
	public List prepareDraw()
	{
		// Recomputed on every draw from the measured height, so the logo follows resizing. For
		// example, height 800 and a center offset of 20 give y = 770.
		float x = java.lang.Float.valueOf(0.0F).floatValue() + logoItem.getOffsetCenterX() + 10;
		float y = getMapController().getMapView().getMeasuredHeight() - logoItem.getOffsetCenterY() - 10;
		logoItem.setScreenPoint(new ScreenPoint(x, y));
		return getPrepareDrawList();
	}

	public YandexLogoItem logoItem;
}
