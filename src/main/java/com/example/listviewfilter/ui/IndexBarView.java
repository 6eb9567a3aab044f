/*
 * Tracks a touch drag over a vertical bar: a press inside the bar starts dragging and records
 * touchY, moves inside the bar update it, and release ends the drag. selectedIndex is only ever
 * set to -1.
 */
package com.example.listviewfilter.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class IndexBarView extends android.view.View {

	public IndexBarView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public IndexBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IndexBarView(Context context) {
		super(context);
	}

	/**
	 * Compares against getLeft and getTop, so x and y must be in the parent's coordinates; nothing
	 * limits x on the right. With top 100 and height 400, y from 100 to 500 counts as a hit.
	 */
	public boolean hitTest(float x, float y) {
		if (x < getLeft() || y < getTop() || y > getTop() + getMeasuredHeight())
			return false;

		return true;
	}

	public boolean dragging = false;
	public float touchY;

	public int selectedIndex = -1;

	/**
	 * Leaving the bar during a move returns false but keeps dragging set, so moving back inside
	 * resumes tracking until ACTION_UP.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (hitTest(event.getX(), event.getY()) == false) {
					selectedIndex = -1;
					break;
				}

				dragging = true;

				touchY = event.getY();
				float relativePosFromTop = touchY - getTop();
				getMeasuredHeight();

				// No section data is attached to this bar, so the touched index cannot be resolved
				return true;
			case MotionEvent.ACTION_MOVE:
				if (dragging) {

					if (hitTest(event.getX(), event.getY()) == false) {
						selectedIndex = -1;
						return false;
					}

					touchY = event.getY();
					relativePosFromTop = touchY - getTop();
					getMeasuredHeight();

					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
				if (dragging == true) {

					dragging = false;
					selectedIndex = -1;
				}
				break;
			default:
		}
		return false;
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
}
