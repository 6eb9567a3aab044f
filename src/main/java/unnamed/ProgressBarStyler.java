/*
 * Reads the indeterminate and progress drawables from the view's styled attributes and installs
 * converted versions on the progress bar. toRoundedDrawable recurses through wrapped and layered
 * drawables down to bitmap drawables. It turns each bitmap into a rounded-rectangle shape painted
 * with a horizontally repeating bitmap shader, and wraps that shape in a horizontal ClipDrawable
 * when its flag is set. applyStyle is the entry point, and the first bitmap converted is kept in
 * cachedBitmap.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Shader;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ProgressBar;

import androidx.appcompat.widget.TintTypedArray;
import androidx.core.graphics.drawable.WrappedDrawable;

/**
 * Replaces a progress bar's drawables with tiled, rounded copies.
 */
public class ProgressBarStyler {

    /**
     * Index 0 is the indeterminate drawable and index 1 the progress drawable, matching the
     * getDrawable indices in applyStyle.
     */
    public static final int[] STYLE_ATTRS = {android.R.attr.indeterminateDrawable, android.R.attr.progressDrawable};
    public final ProgressBar progressBar;
    /**
     * Set only while still null, so it keeps the first bitmap converted and is not replaced by
     * later ones.
     */
    public Bitmap cachedBitmap;

    public ProgressBarStyler(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    public void applyStyle(AttributeSet attrs, int defStyleAttr) {
        // A defStyleRes of 0 leaves attrs, the theme and defStyleAttr as the only sources of
        // values.
        TintTypedArray styledAttributes = TintTypedArray.obtainStyledAttributes(progressBar.getContext(), attrs, STYLE_ATTRS, defStyleAttr, 0);
        Drawable drawable = styledAttributes.getDrawable(0);
        if (drawable != null) {
            // Each frame is tiled and kept at full level.
            if (drawable instanceof AnimationDrawable) {
                final AnimationDrawable animation = (AnimationDrawable) drawable;
                final int numberOfFrames = animation.getNumberOfFrames();
                final AnimationDrawable tiledAnimation = new AnimationDrawable();
                // The copy keeps the original's one-shot setting and each frame's duration.
                tiledAnimation.setOneShot(animation.isOneShot());
                for (int i = 0; i < numberOfFrames; i++) {
                    final Drawable frame = toRoundedDrawable(animation.getFrame(i), true);
                    // Frames are converted with the clip flag on. Level 10000 is the maximum
                    // drawable level, which makes a ClipDrawable show its full width.
                    frame.setLevel(10000);
                    tiledAnimation.addFrame(frame, animation.getDuration(i));
                }
                tiledAnimation.setLevel(10000);
                drawable = tiledAnimation;
            }
            // A drawable that is not an AnimationDrawable is installed as read, without
            // conversion.
            progressBar.setIndeterminateDrawable(drawable);
        }
        drawable = styledAttributes.getDrawable(1);
        if (drawable != null) {
            // The top-level call passes false. Inside a LayerDrawable, only the progress and
            // secondaryProgress layers turn the flag on.
            progressBar.setProgressDrawable(toRoundedDrawable(drawable, false));
        }
        // recycle releases the array, so it must come after both reads.
        styledAttributes.recycle();
    }

    public final Drawable toRoundedDrawable(Drawable drawable, boolean isIndeterminate) {
        // Rounding is applied at the deepest level of inner drawables.
        if (drawable instanceof WrappedDrawable) {
            final WrappedDrawable wrapper = (WrappedDrawable) drawable;
            final Drawable wrappedDrawable = wrapper.getWrappedDrawable();
            if (wrappedDrawable != null) {
                // The wrapper is changed in place and the same instance is returned, whereas a
                // LayerDrawable is rebuilt as a new copy.
                wrapper.setWrappedDrawable(toRoundedDrawable(wrappedDrawable, isIndeterminate));
            }
            return drawable;
        } else if (drawable instanceof LayerDrawable) {
            final LayerDrawable layerDrawable = (LayerDrawable) drawable;
            final int numberOfLayers = layerDrawable.getNumberOfLayers();
            final Drawable[] layers = new Drawable[numberOfLayers];
            for (int i = 0; i < numberOfLayers; i++) {
                final int id = layerDrawable.getId(i);
                // For layers background, secondaryProgress and progress, the flags are false, true
                // and true, so the background stays an unclipped shape.
                layers[i] = toRoundedDrawable(layerDrawable.getDrawable(i),
                        id == android.R.id.progress || id == android.R.id.secondaryProgress);
            }
            final LayerDrawable copy = new LayerDrawable(layers);
            for (int i = 0; i < numberOfLayers; ++i) {
                // Copying the ids lets the progress bar still find its progress layers by id in
                // the new drawable.
                copy.setId(i, layerDrawable.getId(i));
            }
            return copy;
        } else if (drawable instanceof BitmapDrawable) {
            final BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            final Bitmap bitmap = bitmapDrawable.getBitmap();
            if (cachedBitmap == null) {
                cachedBitmap = bitmap;
            }

            // Eight radii give an x and a y radius for each of the four corners, 5 pixels each.
            final float[] roundedCorners = new float[]{
                    5, 5, 5, 5, 5, 5, 5, 5
            };
            final ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(roundedCorners, null, null));
            // REPEAT tiles the bitmap along x to fill any width; CLAMP repeats its edge pixels
            // vertically.
            final BitmapShader bitmapShader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
            shapeDrawable.getPaint().setShader(bitmapShader);
            // Carries over any color filter set on the original bitmap drawable.
            shapeDrawable.getPaint().setColorFilter(bitmapDrawable.getPaint().getColorFilter());

            // LEFT gravity with horizontal clipping reveals the shape from the left as the level
            // rises.
            return isIndeterminate ? new ClipDrawable(shapeDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL) : shapeDrawable;
        }

        // Any other drawable type is returned unchanged.
        return drawable;
    }

}
