/*
 * Models the location accuracy circle as a map item: an oval ShapeDrawable whose screen bounds
 * form a square centred on the item's screen point, with half of each side equal to radius. Items
 * built with the default constructor all share the one static drawable, and LocationRenderer
 * copies its own paints into that drawable on every draw.
 */
package ru.yandex;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.Shape;

import ru.yandex.yandexmapkit.overlay.location.MyLocationItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class AccuracyCircleItem extends MyLocationItem {
   public static Shape circleShape;
   public static ShapeDrawable circleDrawable;
   public float radius;

   static {
      circleShape = new OvalShape();
      circleDrawable = new ShapeDrawable(circleShape);
   }

   public AccuracyCircleItem() {
      this(new GeoPoint(0.0D, 0.0D), circleDrawable);
   }

   public AccuracyCircleItem(GeoPoint point, Drawable drawable) {
      super(point, drawable);
      this.radius = 0.0F;
      this.b(3);
      this.setVisible(false);
      this.setPriority((byte)-128);
   }

   public float getRadius() {
      return this.radius;
   }

   public void setRadius(float radius) {
      this.radius = radius;
   }

   @Override
   public Rect getRectBounds() {
      float radius = this.getRadius();
      float x = this.getScreenPoint().getX();
      float y = this.getScreenPoint().getY();
      // For a screen point (100, 200) and radius 30, this gives left 70, top 170, right 130 and
      // bottom 230. The inherited Rect i is overwritten and returned, so every call returns the
      // same object.
      this.i.left = (int)(x - radius);
      this.i.top = (int)(y - radius);
      this.i.right = (int)(x + radius);
      this.i.bottom = (int)(y + radius);
      return this.i;
   }
}
