package unnamed;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.viewpager2.widget.ViewPager2;

import java.util.Locale;

public final class TransformingPageCallback extends ViewPager2.g {
  public final LinearLayoutManager layoutManager;

  public ViewPager2.i transformer;

  public TransformingPageCallback(LinearLayoutManager layoutManager) {
    this.layoutManager = layoutManager;
  }

  @Override
  public void a(int position) {
  }

  @Override
  public void b(int state) {
  }

  @Override
  public void a(int position, float positionOffset, int positionOffsetPixels) {
    // Without a transformer, scrolling changes nothing.
    if (this.transformer == null) {
      return;
    }
    final float transformOffset = -positionOffset;
    for (int i = 0; i < this.layoutManager.d(); i++) {
      final View view = this.layoutManager.c(i);
      if (view == null) {
        throw new IllegalStateException(String.format(Locale.US,
            "LayoutManager returned a null child at pos %d/%d while transforming pages",
            i,
            this.layoutManager.d()));
      }
      int currentPosition = layoutManager.i(view);
      // The offset is the page's distance from position minus positionOffset. For example,
      // position 2 and offset 0.25 give 0.75 for page 3 and -0.25 for page 2.
      float viewOffset = transformOffset + (currentPosition - position);
      this.transformer.a(view, viewOffset);
    }
  }
}
