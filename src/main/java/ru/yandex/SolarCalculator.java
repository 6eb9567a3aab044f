/*
 * Computes solar terms from time in Julian centuries and uses them to find the minute of the day
 * when the sun reaches a given zenith angle. computeSunEventHourAngle chains the obliquity, mean
 * longitude and mean anomaly helpers into an equation of time and a declination. It then solves
 * for the hour angle and repeats once using its first estimate. Infinities mark events that do not
 * occur.
 */
package ru.yandex;

/**
 * Astronomical helpers for sunrise and sunset calculations.
 */
public final class SolarCalculator
{

	public static final double trueObliquity(double d)
	{
		// The result is in degrees. It starts from 23° 26′ 21.448″, subtracts a polynomial in
		// centuries, converts seconds to minutes to degrees, and adds a cos(omega) correction. At
		// d = 0 the mean part is 23.43929 and the result is about 23.4378.
		double meanObliquity = (((21.448 - d * (46.815 + d * (0.00059 - d * 0.001813))) / 60) + 26) / 60 + 23;
		double omega = degreesToRadians(125.04 - d * 1934.136);
		double correction = 0.00256 * Math.cos(omega);
		return meanObliquity + correction;
	}

	public static final double sunMeanLongitude(double d)
	{
		double d2 = 280.46646D + d * (36000.76983D + 0.0003032D * d);
		// Wraps into 0..360, but a value of exactly 360 is left unchanged.
		while(d2 > 360D)
			d2 -= 360D;
		for(; d2 < 0.0D; d2 += 360D)
			;
		return d2;
	}

	public static final double sunMeanAnomaly(double d)
	{
		// The result is not wrapped; its only use below is inside sines.
		return 357.52911D + d * (35999.05029D - 0.0001537D * d);
	}

	/**
	 * Returns the minute of the day at which the sun reaches the given zenith angle,
	 * refined over two passes.
	 */
	public static final double computeSunEventHourAngle(boolean sunRiseState, double jd, double latitude, double longitude, double zenith)
	{

		double tmpTime = 0.0;

		double centuries;
		double obliquity;
		double meanLongitude;
		double eccentricity;
		double meanAnomaly;
		double eot;
		double y;
		double sin2L;
		double sinM;
		double cos2L;
		double sin4L;
		double sin2M;
		double anomalyRad;
		double apparentLongitude;
		double declination;
		double latitudeRad;
		double declinationRad;
		double cosHourAngle;
		double hourAngle;

		for(int i = 0; i < 2; i++)
		{
			/* obtain equation of time */
			centuries = (tmpTime / 1440) + jd - 2451545d;
			centuries = centuries / 36525;
			obliquity = trueObliquity(centuries);
			meanLongitude = SolarCalculator.sunMeanLongitude(centuries);
			eccentricity = 0.016708634D - centuries * (0.000042037D + 0.0000001267D * centuries);
			meanAnomaly = SolarCalculator.sunMeanAnomaly(centuries);
			y = Math.tan(SolarCalculator.degreesToRadians(obliquity) / 2D);
			y *= y;
			sin2L = Math.sin(2D * SolarCalculator.degreesToRadians(meanLongitude));
			sinM = Math.sin(SolarCalculator.degreesToRadians(meanAnomaly));
			cos2L = Math.cos(2D * SolarCalculator.degreesToRadians(meanLongitude));
			sin4L = Math.sin(4D * SolarCalculator.degreesToRadians(meanLongitude));
			sin2M = Math.sin(2D * SolarCalculator.degreesToRadians(meanAnomaly));
			eot = 4D * eccentricity * y * sinM * cos2L;
			eot += sin2L * y - 2D * eccentricity * sinM;
			eot -= 0.5D * y * y * sin4L;
			// Converting to degrees and multiplying by 4 puts eot in minutes of time.
			eot = radiansToDegrees(eot - 1.25D * eccentricity * eccentricity * sin2M) * 4D;

			/* obtain solar declination */
			anomalyRad = SolarCalculator.degreesToRadians(meanAnomaly);
			apparentLongitude = Math.sin(anomalyRad + anomalyRad + anomalyRad) * 0.000289D
					+ ((0.019993D - 0.000101D * centuries) * Math.sin(anomalyRad + anomalyRad)
					+ (1.914602D - (0.000014D * centuries + 0.004817D) * centuries) * Math.sin(anomalyRad)) + meanLongitude
					- 0.00569D - Math.sin(SolarCalculator.degreesToRadians(125.04D - centuries * 1934.136D)) * 0.00478D;

			declination = SolarCalculator.radiansToDegrees(Math.asin(Math.sin(SolarCalculator.degreesToRadians(apparentLongitude)) * Math.sin(SolarCalculator.degreesToRadians(obliquity))));

			latitudeRad = SolarCalculator.degreesToRadians(latitude);

			declinationRad = SolarCalculator.degreesToRadians(declination);

			cosHourAngle = Math.cos(SolarCalculator.degreesToRadians(zenith)) / (Math.cos(declinationRad) * Math.cos(latitudeRad)) - Math.tan(declinationRad) * Math.tan(latitudeRad);

			// Near-impossible angles map to infinities. With sunRiseState true, +infinity here
			// makes tmpTime -infinity below, and MINVALUE is returned. With sunRiseState false the
			// sign flips and MAXVALUE is returned.
			if(cosHourAngle < -0.999D)
				hourAngle = MAXVALUE;
			else if(cosHourAngle > 0.999D)
				hourAngle = MINVALUE;
			else
				hourAngle = Math.acos(cosHourAngle);

			if(!sunRiseState)
				hourAngle = -hourAngle;

			// For example, an hour angle of 90°, longitude 30 and eot 0 give 720 - 120 × 4 = 240.
			tmpTime = 720D - (SolarCalculator.radiansToDegrees(hourAngle) + longitude) * 4D - eot;

			if(tmpTime == MAXVALUE)
				return MAXVALUE;

			if(tmpTime == MINVALUE)
				return MINVALUE;
		}

		return tmpTime;
	}

	public static final double normalizeAngle(double value, double min, double max)
	{
		double angle;
		// Adds or subtracts the span max - min until the value lies in [min, max). For example,
		// -30 in [0, 360) becomes 330.
		for(angle = value; angle < min; angle += max - min)
			;

		for(; angle >= max; angle -= max - min)
			;

		return angle;
	}

	public static final double degreesToRadians(double degrees)
	{
		return (degrees * Math.PI / 180D);
	}

	public static final double radiansToDegrees(double radians)
	{
		return (radians * 180 / Math.PI);
	}

	private static final double MINVALUE = Double.NEGATIVE_INFINITY;
	private static final double MAXVALUE = Double.POSITIVE_INFINITY;

}
