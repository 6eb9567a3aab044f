/*
 * Draws location items according to getType. Type 1 is a drawable rotated to the item's bearing
 * unless c() is true. Type 2 is a drawable tinted while its alternate flag is on. Type 3 is an
 * oval that is filled and then outlined. draw is the IRender entry point and casts every item to
 * MyLocationItem, so it must only be given such items.
 */
package ru.yandex;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;

import ru.yandex.yandexmapkit.overlay.IRender;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.overlay.location.MyLocationItem;

public class LocationRenderer implements IRender {
   public Paint strokePaint;
   public Paint fillPaint;

   public LocationRenderer() {
      new Paint(2);
      this.fillPaint = new Paint();
      this.fillPaint.setColor(867934082);
      this.fillPaint.setStyle(Paint.Style.FILL);
      this.fillPaint.setAntiAlias(true);
      this.strokePaint = new Paint();
      this.strokePaint.setColor(-6913165);
      this.strokePaint.setStyle(Paint.Style.STROKE);
      this.strokePaint.setStrokeWidth(1.0F);
      this.strokePaint.setAntiAlias(true);
   }

   public void drawItem(Canvas canvas, MyLocationItem item) {
      item.getOffsetCenterX();
      item.getOffsetX();
      item.getOffsetCenterY();
      item.getOffsetY();
      switch(item.getType()) {
      case 1:
         Drawable drawable = item.getDrawable();
         if(item.c()) {
            drawable.setBounds(item.getRectBounds());
            drawable.draw(canvas);
         } else {
            // save and restore keep the rotation from affecting later draws. The pivot is the
            // screen point, so a bearing of 90 turns the marker a quarter turn clockwise about its
            // own position.
            canvas.save();
            float bearing = item.getBearing();
            float x = item.getScreenPoint().getX();
            float y = item.getScreenPoint().getY();
            canvas.rotate(bearing, x, y);
            drawable.setBounds(item.getRectBounds());
            drawable.draw(canvas);
            canvas.restore();
         }
         break;
      case 2:
         AltDrawableLocationItem altItem = (AltDrawableLocationItem)item;
         Drawable altItemDrawable = item.getDrawable();
         altItemDrawable.setBounds(item.getRectBounds());
         if(altItem.isUseAltDrawable()) {
            altItemDrawable.setColorFilter(-16776961, PorterDuff.Mode.MULTIPLY);
         } else {
            // The filter has to be cleared explicitly because the drawable keeps its colour filter
            // between draws.
            altItemDrawable.clearColorFilter();
         }

         altItemDrawable.draw(canvas);
         return;
      case 3:
         ShapeDrawable shape = (ShapeDrawable)item.getDrawable();
         // The same ShapeDrawable is drawn twice, first with the fill paint and then with the
         // 1-pixel stroke paint, so the outline lies over the fill. Each copy replaces the shared
         // drawable's paint settings.
         shape.getPaint().set(this.fillPaint);
         shape.setBounds(item.getRectBounds());
         shape.draw(canvas);
         shape.getPaint().set(this.strokePaint);
         shape.setBounds(item.getRectBounds());
         shape.draw(canvas);
         break;
      default:
         break;
      }

   }

   @Override
   public void draw(Canvas canvas, OverlayItem item) {
      this.drawItem(canvas, (MyLocationItem)item);
   }
}
