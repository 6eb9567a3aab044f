/*
 * Animator evaluator that blends two packed ARGB ints. Each color channel is converted to linear
 * light with a 2.2 power, interpolated there and converted back, while alpha is interpolated
 * directly.
 */
package unnamed;

import android.animation.TypeEvaluator;

public class GammaColorEvaluator implements TypeEvaluator {

    /**
     * A gamma color evaluator instance.
     */
    public static final GammaColorEvaluator INSTANCE = new GammaColorEvaluator();

    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue) {
        int startColor = (int) startValue;
        float startA = (startColor >> 24 & 0xFF) / 255.0f;
        // Channels are scaled to 0..1 before the power so results stay in that range; for example,
        // 128 becomes 0.502^2.2, about 0.22.
        float startR = (float) Math.pow((startColor >> 16 & 0xFF) / 255.0f, 2.2);
        float startG = (float) Math.pow((startColor >> 8 & 0xFF) / 255.0f, 2.2);
        float startB = (float) Math.pow((startColor & 0xFF) / 255.0f, 2.2);

        int endColor = (int) endValue;
        float endA = (endColor >> 24 & 0xFF) / 255.0f;
        float endR = (float) Math.pow((endColor >> 16 & 0xFF) / 255.0f, 2.2);
        float endG = (float) Math.pow((endColor >> 8 & 0xFF) / 255.0f, 2.2);
        float endB = (float) Math.pow((endColor & 0xFF) / 255.0f, 2.2);

        float a = lerp(endA, startA, fraction, startA);
        float r = lerp(endR, startR, fraction, startR);
        float g = lerp(endG, startG, fraction, startG);
        float b = lerp(endB, startB, fraction, startB);

        // Halfway between black and white, linear 0.5 maps back to 0.5^(1/2.2), about 0.73, or 186
        // after scaling, which is brighter than the plain average of 128.
        r = (float) Math.pow(r, 1.0 / 2.2) * 255.0f;
        g = (float) Math.pow(g, 1.0 / 2.2) * 255.0f;
        b = (float) Math.pow(b, 1.0 / 2.2) * 255.0f;

        // Alpha is rescaled to 0..255 and shifted into the top byte, so any alpha above 127 yields
        // a negative int.
        return Math.round(a * 255) << 24 | Math.round(r) << 16 | Math.round(g) << 8 |  Math.round(b);
    }

    /** (end - start) * fraction + base: with base = start, fraction 0 gives start and 1 gives end. */
    private static float lerp(float end, float start, float fraction, float base) {
        return (end - start) * fraction + base;
    }
}
