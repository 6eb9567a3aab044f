/*
 * Forwards ViewPager2 scroll progress to an optional PageTransformer, calling it for each child
 * the LinearLayoutManager currently holds. Selection and scroll-state changes are ignored.
 */
package unnamed;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.viewpager2.widget.ViewPager2;

import java.util.Locale;

public final class TransformingPageCallback extends ViewPager2.OnPageChangeCallback {
  public final LinearLayoutManager layoutManager;

  public ViewPager2.PageTransformer transformer;

  public TransformingPageCallback(LinearLayoutManager layoutManager) {
    this.layoutManager = layoutManager;
  }

  @Override
  public void onPageSelected(int position) {
  }

  @Override
  public void onPageScrollStateChanged(int state) {
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    if (this.transformer == null) {
      return;
    }
    final float transformOffset = -positionOffset;
    for (int i = 0; i < this.layoutManager.getChildCount(); i++) {
      final View view = this.layoutManager.getChildAt(i);
      // A null child means the manager's child count and its children disagree. The exception
      // reports the index and the count.
      if (view == null) {
        throw new IllegalStateException(String.format(Locale.US,
            "LayoutManager returned a null child at pos %d/%d while transforming pages",
            i,
            this.layoutManager.getChildCount()));
      }
      int currentPosition = layoutManager.getPosition(view);
      // The offset is the child's adapter position relative to the current page, minus the scroll
      // fraction. At position 2 with positionOffset 0.25, child 2 gets -0.25 and child 3 gets
      // 0.75.
      float viewOffset = transformOffset + (currentPosition - position);
      this.transformer.transformPage(view, viewOffset);
    }
  }
}
