package unnamed;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for the PhasedSeekBar widget library's simple adapter (the library is not served by
 * Maven Central), under the name the app uses: one drawable per phase, from resource ids (usually
 * state-list selectors, shown pressed while the thumb is held).
 */
public class SliderAdapter {

    private final Resources resources;
    private final int[] drawableIds;

    public SliderAdapter(Resources resources, int[] drawableIds) {
        this.resources = resources;
        this.drawableIds = drawableIds.clone();
    }

    /** Number of phases. */
    public int getCount() {
        return drawableIds.length;
    }

    /** The thumb drawable of this phase. */
    public Drawable getItem(int phase) {
        return resources.getDrawable(drawableIds[phase]);
    }
}
