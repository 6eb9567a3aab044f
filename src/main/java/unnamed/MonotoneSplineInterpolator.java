/*
 * Builds a piecewise cubic Hermite curve through knots xs, with one value column per index j in
 * ys[i][j], and evaluates the curve or its slope at any x. The constructor computes one tangent
 * per knot and column and caps it so each column keeps its data's direction between knots. The
 * interpolate methods find x's segment by linear scan and call hermiteValue. derivative clamps x
 * into range and divides hermiteDerivative by the segment width. xs must increase strictly and
 * hold at least two knots.
 */
package unnamed;

public class MonotoneSplineInterpolator extends InterpolationCurve {
    public double[] xs;
    public double[][] ys;
    public double[][] tangents;

    public MonotoneSplineInterpolator(double[] xs, double[][] ys) {
       super();
       int i;
        int n = xs.length;
        // The column count comes from the first row, and every row is read up to this length.
        int dense = ys[0].length;
        int n1 = n - 1;
       double[][] slope  = new double[n1][dense];

        double[][] tang = new double[n ][dense];

		// The first knot takes its right secant and inner knots the mean of their two adjacent
		// secants; for example, ys 0,1,3 at xs 0,1,2 give secants 1 and 2 and tangents 1, 1.5, 2.
		for (int j = 0; j < dense; j++) {
            for ( i = 0; i < n1; i++) {
               double dx = xs[i + 1] - xs[i];
               slope[i][j] = (ys[i + 1][j] - ys[i][j]) / dx;
               tang[i][j] = i == 0 ? slope[i][j] :
                       0.5 * (slope[i - 1][j] + slope[i][j]);
            }
   
           // The last knot takes its left secant; with a single knot, slope has no row n-2 and
           // this line throws.
           tang[n1][j] = slope[n - 2][j];
          }
       // limit the tangents so that the curve stays monotone
       for ( i = 0; i < n1; i++) {
            for (int j = 0; j < dense; j++) {
                // A flat segment gets zero tangents at both ends, so the cubic stays flat instead
                // of overshooting.
                if (slope[i][j] == 0.0) {
                    tang[i][j] = 0.0;
                    tang[i + 1][j] = 0.0;
                } else {
                    double t1 = tang[i][j] / slope[i][j];
                    double t2 = tang[i + 1][j] / slope[i][j];
                    // Tangent-to-secant ratios outside the circle of radius 3 are scaled back onto
                    // it. For example, secant 1 with tangents 3 and 3 gives length 4.24, so both
                    // become about 2.12. tang[i+1] may be reduced again by the next segment.
                    double len = Math.hypot(t1, t2);
                    if (len > 3) {
                        double s = 3.0d / len;
                        tang[i][j] = s * t1 * slope[i][j];
                        tang[i + 1][j] = s * t2 * slope[i][j];
                    }
                }
            }
        }
       
        this.xs = xs;
        this.ys = ys;
        this.tangents = tang;
    }

    // derivative of the cubic Hermite segment with respect to the ratio
    public static double hermiteDerivative(double sep, double ratio, double y1, double y2, double tang1, double tang2) {
        double ratio2 = ratio * ratio;
        double ratio6 = ratio * 6;
        double sep3 = 3 * sep;
        // At ratio 0 this gives sep*tang1 and at ratio 1 it gives sep*tang2, so dividing by sep
        // yields the slope in x units.
        return sep * tang1 + (sep3 * tang1 * ratio2 + (sep3 * tang2 * ratio2 + (6 * ratio2 * y1 + (ratio6 * y2 + -6 * ratio2 * y2) - ratio6 * y1))
                - 2 * sep * tang2 * ratio - 4 * sep * tang1 * ratio);
    }

    // value of the cubic Hermite segment at the ratio
    public static double hermiteValue(double sep, double ratio, double y1, double y2, double tang1, double tang2) {
        double ratio2 = ratio * ratio;
        double ratio3 = ratio2 * ratio;
        double ratio2x3 = 3 * ratio2;
        double sepTang2 = sep * tang2;
        double sepTang1 = sep * tang1;
        // Returns y1 at ratio 0 and y2 at ratio 1. The tangents are per unit of x, hence the
        // multiplication by sep.
        return sepTang1 * ratio + (ratio3 * sepTang1 + (sepTang2 * ratio3 + (ratio3 * 2 * y1 + (ratio2x3 * y2 + -2 * ratio3 * y2) - ratio2x3 * y1 + y1)) - sepTang2 * ratio2
                - 2 * sep * tang1 * ratio2);
    }

    @Override
    public double interpolate(double x, int j) {
        // Outside the knots the curve is held at the first or last value rather than extrapolated.
        if (x <= xs[0]) {
            return ys[0][j];
        }
        int high = xs.length - 1;
        if (x >= xs[high]) {
            return ys[high][j];
        }
        for (int i = 0; i < xs.length - 1; i++) {
            if (x == xs[i]) {
                return ys[i][j];
            }
            if (x < xs[i + 1]) {
                double sep = xs[i + 1] - xs[i];
                double ratio = (x - xs[i]) / sep;
                return hermiteValue(sep, ratio, ys[i][j], ys[i + 1][j], tangents[i][j], tangents[i + 1][j]);
            }
        }
        // Reached only for a NaN x, which fails every comparison above.
        return 0;
    }

    @Override
    public void interpolate(double x, double[] out) {
        if (x <= xs[0]) {
            for (int j = 0; j < ys[0].length; j++) {
                out[j] = ys[0][j];
            }
            return;
        }

        int high = xs.length - 1;
        if (x >= xs[high]) {
            for (int m = 0; m < ys[0].length; m++) {
                out[m] = ys[high][m];
            }
            return;
        }

        for (int i = 0; i < xs.length - 1; i++) {
            // This branch does not return, but the next test also holds, and hermiteValue at ratio
            // 0 writes ys[i] again.
            if (x == xs[i]) {
                for (int j = 0; j < ys[0].length; j++) {
                    out[j] = ys[i][j];
                }
            }
            if (x < xs[i + 1]) {
                double sep = xs[i + 1] - xs[i];
                double ratio = (x - xs[i]) / sep;
                for (int j = 0; j < ys[0].length; j++) {
                    out[j] = hermiteValue(sep, ratio, ys[i][j], ys[i + 1][j], tangents[i][j], tangents[i + 1][j]);
                }
                return;
            }
        }

    }

    @Override
    public void interpolate(double x, float[] dst) {
        if (x <= xs[0]) {
            for (int j = 0; j < ys[0].length; j++) {
                dst[j] = (float) ys[0][j];
            }
            return;
        }
        int high = xs.length - 1;
        if (x >= xs[high]) {
            for (int m = 0; m < ys[0].length; m++) {
                dst[m] = (float) ys[high][m];
            }
            return;
        }

        for (int i = 0; i < xs.length - 1; i++) {
            if (x == xs[i]) {
                for (int j = 0; j < ys[0].length; j++) {
                    dst[j] = (float) ys[i][j];
                }
            }
            if (x < xs[i + 1]) {
                double sep = xs[i + 1] - xs[i];
                double ratio = (x - xs[i]) / sep;
                for (int j = 0; j < ys[0].length; j++) {
                    dst[j] = (float) hermiteValue(sep, ratio, ys[i][j], ys[i + 1][j], tangents[i][j], tangents[i + 1][j]);
                }
                return;
            }
        }

    }

    @Override
    public double[] getXValues() {
        // Returns the stored array itself, so a caller's changes alter the knots while the
        // tangents stay as computed.
        return xs;
    }

    @Override
    public double derivative(double x, int j) {
        // Outside the range, x is pulled to the nearest end, so the slope there is the end tangent
        // rather than zero.
        if (x < xs[0]) {
            x = xs[0];
        } else if (x >= xs[xs.length - 1]) {
            x = xs[xs.length - 1];
        }
        for (int i = 0; i < xs.length - 1; i++) {
            // Using <= sends a knot to the segment on its left, where ratio 1 yields
            // tangents[i+1].
            if (x <= xs[i + 1]) {
                double sep = xs[i + 1] - xs[i];
                double ratio = (x - xs[i]) / sep;
                return hermiteDerivative(sep, ratio, ys[i][j], ys[i + 1][j], tangents[i][j], tangents[i + 1][j]) / sep;
            }
        }
        return 0;
    }

    @Override
    public void derivative(double x, double[] dst) {
        if (x <= xs[0]) {
            x = xs[0];
        } else if (x >= xs[xs.length - 1]) {
            x = xs[xs.length - 1];
        }

        for (int i = 0; i < xs.length - 1; i++) {
            if (x <= xs[i + 1]) {
                double sep = xs[i + 1] - xs[i];
                double ratio = (x - xs[i]) / sep;
                for (int j = 0; j < ys[0].length; j++) {
                    dst[j] = hermiteDerivative(sep, ratio, ys[i][j], ys[i + 1][j], tangents[i][j], tangents[i + 1][j]) / sep;
                }
                return;
            }
        }

    }
}
