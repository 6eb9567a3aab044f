/*
 * A ListView that draws three extra views over its rows: a header pinned at the top, an index bar
 * along the right edge and a preview beside the finger. They are measured in onMeasure, placed in
 * onLayout and drawn after the rows in dispatchDraw, without being added as children. Touches go
 * to the index bar first, and an accepted touch stores its Y so the next layout centres the
 * preview on it. The adapter must also implement SectionIndexer, because the pinned header asks it
 * where sections start.
 */
package com.example.listviewfilter.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

import telsanix.isq.R;

public class PinnedHeaderListView extends ListView {

    public Context context;

    public SectionIndexer previewTextAdapter;
    // UI stuff
    public View indexBar;
    public View pinnedHeader;
    public View previewView;

    /**
     * Y of the last touch the index bar accepted, in list coordinates; touches it rejects leave
     * this unchanged.
     */
    public float touchY;

    /**
     * Gap kept on the right, top and bottom between the index bar and the list's edges, set in
     * setIndexBarView.
     */
    public int indexBarMargin; // In padding of parent

    public int pinnedHeaderWidth;
    public int pinnedHeaderHeight;
    public int indexBarWidth;
    public int previewTextHeight;
    public int previewTextWidth;

    public boolean isIndexBarVisible = true;
    public boolean isPinnedVisible = false;
    public boolean isPreviewTextVisible = false;

    public PinnedHeaderListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (pinnedHeader != null) {
            pinnedHeader.layout(0, 0, pinnedHeaderWidth, pinnedHeaderHeight);

            // The first visible row decides whether the header shows, so this needs an adapter
            // already set through setAdapter.
            configurePinnedHeader(pinnedHeader, getFirstVisiblePosition(), 0xff);
        }

        if (indexBar != null && isIndexBarVisible) {
            // Example: width 1080, margin 8 and bar width 40 give left 1032 and right 1072, with
            // the bar spanning from 8 down to height minus 8.
            indexBar.layout(getMeasuredWidth() - indexBarMargin - indexBarWidth, indexBarMargin,
                    getMeasuredWidth() - indexBarMargin, getMeasuredHeight() - indexBarMargin);
        }

        if (previewView != null && isPreviewTextVisible) {
            // The preview's right edge meets the index bar's left edge and it is centred on
            // touchY. Example: touchY 500 and height 100 give top 450 and bottom 550.
            previewView.layout(indexBar.getLeft() - previewTextWidth, (int)touchY - previewTextHeight / 2,
                    indexBar.getLeft(), (int)(touchY - previewTextHeight / 2) + previewTextHeight);
        }
    }

    private void setPreviewTextVisibility(Boolean V) {
        isPreviewTextVisible = V;
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (pinnedHeader != null && isPinnedVisible) {
            // Drawn after super.dispatchDraw so the overlays cover the rows; the preview goes last
            // and lands on top.
            drawChild(canvas, pinnedHeader, getDrawingTime());
        }
        if (indexBar != null && isIndexBarVisible) {
            drawChild(canvas, indexBar, getDrawingTime());
        }
        if (previewView != null && isPreviewTextVisible) {
            drawChild(canvas, previewView, getDrawingTime());
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (pinnedHeader != null) {
            // Sizes are cached for onLayout; a hidden index bar or preview keeps the size it last
            // had.
            measureChild(pinnedHeader, widthMeasureSpec, heightMeasureSpec);

            pinnedHeaderWidth = pinnedHeader.getMeasuredWidth();
            pinnedHeaderHeight = pinnedHeader.getMeasuredHeight();
        }

        if (indexBar != null && isIndexBarVisible) {
            measureChild(indexBar, widthMeasureSpec, heightMeasureSpec);

            indexBarWidth = indexBar.getMeasuredWidth();
            int indexBarHeight = indexBar.getMeasuredHeight();
        }

        if (previewView != null && isPreviewTextVisible) {
            measureChild(previewView, widthMeasureSpec, heightMeasureSpec);

            previewTextWidth = previewView.getMeasuredWidth();
            previewTextHeight = previewView.getMeasuredHeight();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // a touch that the index bar takes shows the preview beside the finger; any other hides it
        boolean onIndexBar = indexBar != null && ((IndexBarView)indexBar).onTouchEvent(ev);
        if (onIndexBar) {
            touchY = ev.getY();
        }
        // A touch off the bar while the preview shows still relays out once, so the preview
        // disappears.
        if (onIndexBar || isPreviewTextVisible) {
            requestLayout();
            invalidate();
        }
        setPreviewTextVisibility(onIndexBar);

        // The list still gets every event, so scrolling works alongside the index bar.
        return super.onTouchEvent(ev);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // An adapter that is not a SectionIndexer throws ClassCastException here.
        this.previewTextAdapter = (SectionIndexer)adapter;
        super.setAdapter(adapter);
    }

    /**
     * Sets the header view to be pinned at the top.
     */
    public void setPinnedHeaderView(View v) {
        pinnedHeader = v;

        if (pinnedHeader != null) {
            setFadingEdgeLength(0);
        }
    }

    /**
     * Sets the indexBar view and reads its margin in padding of parent from resources
     * @param v indexBar view
     */
    public void setIndexBarView(View v) {

        // getDimension returns pixels as a float, which the cast truncates.
        indexBarMargin = (int)context.getResources().getDimension(R.dimen.index_bar_view_margin);

        indexBar = v;
    }

    public void setPreviewView(View v) {
        previewView = v;
    }

    /**
     * Show/hide indexBar
     * @param V Set true to show indexBar
     */
    public void setIndexBarVisibility(Boolean V) {
        isIndexBarVisible = V;
    }

    private void configurePinnedHeader(View header, int position, int alpha) {
        SectionIndexer adapter = previewTextAdapter;
        // A getPositionForSection result of -1 is read as no next section.
        int section = adapter.getSectionForPosition(position);
        int nextSectionPosition = adapter.getPositionForSection(section + 1);

        switch(position) {
            case 0:
                isPinnedVisible = true;
                break;

            default:
                // The header hides when the first visible row is the last one of its section.
                // Example: sections start at 0 and 5 and row 4 is first, so nextSectionPosition is
                // 5 and the header is hidden.
                if (nextSectionPosition != -1 && position == nextSectionPosition - 1) {
                    isPinnedVisible = false;
                }
                else {
                    isPinnedVisible = true;
                }
                break;
        }

        // Redraws only at row 0 or at a section's last row.
        switch(position) {
            case 0:
                invalidate();
                break;

            default:
                if (nextSectionPosition != -1 && position == nextSectionPosition - 1) {
                    invalidate();
                }
                break;
        }
    }

}
