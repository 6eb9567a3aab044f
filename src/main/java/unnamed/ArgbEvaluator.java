/*
 * Blends two packed ARGB colours by interpolating alpha, red, green and blue separately with the
 * same fraction.
 */
package unnamed;

import android.animation.TypeEvaluator;

public class ArgbEvaluator implements TypeEvaluator {
    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue) {
        int startInt = (Integer) startValue;
        // Alpha is masked to 0..255 like the other channels. Only its low 8 bits survive the shift by 24
        // below.
        int startA = (startInt >> 24) & 0xff;
        int startR = (startInt >> 16) & 0xff;
        int startG = (startInt >> 8) & 0xff;
        int startB = startInt & 0xff;

        int endInt = (Integer) endValue;
        int endA = (endInt >> 24) & 0xff;
        int endR = (endInt >> 16) & 0xff;
        int endG = (endInt >> 8) & 0xff;
        int endB = endInt & 0xff;

        // Each channel is its start plus the truncated fraction of the difference; for example,
        // fraction 0.5 from 0xFF000000 to 0xFFFFFFFF gives 127 per colour channel, so the result
        // is 0xFF7F7F7F.
        return (startA + (int)(fraction * (endA - startA))) << 24 |
        (startR + (int)(fraction * (endR - startR))) << 16 |
        (startG + (int)(fraction * (endG - startG))) << 8 |
        (startB + (int)(fraction * (endB - startB)));
    }
}
