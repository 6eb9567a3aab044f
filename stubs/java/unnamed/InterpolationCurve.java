// Stand-in for ConstraintLayout's CurveFit (motion utils) in the names MonotoneSplineInterpolator
// uses: a curve through sample points x with several y channels, read at any x.
package unnamed;

public abstract class InterpolationCurve {

    /** Value of channel j at x. */
    public abstract double interpolate(double x, int j);

    /** Every channel at x, into out. */
    public abstract void interpolate(double x, double[] out);

    public abstract void interpolate(double x, float[] out);

    /** Slope of channel j at x. */
    public abstract double derivative(double x, int j);

    public abstract void derivative(double x, double[] out);

    /** The sample x values. */
    public abstract double[] getXValues();
}
