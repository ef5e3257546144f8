/*
 * Tests CoordinateSystem's SWEREF 99 TM and RT 90 conversions against values worked out
 * independently. Geographic arrays are {longitude, latitude, height} and grid arrays {easting,
 * northing, height}; tolerances are one metre and 1e-5 degree.
 */
package se.obvonia.gps;

import static org.junit.Assert.*;

import org.junit.Test;

/** U3: conversions checked against values worked out outside the class. */
public class CoordinateSystemTest
{
	/** GRS80 meridian arc from the equator to lat, integrated numerically (Simpson). */
	private static double meridianArc (final double latDegrees)
	{
		// Composite Simpson rule over n = 2000 steps (n must be even): end points weigh 1, odd
		// points 4, even inner points 2, and the sum is multiplied by phi / n / 3; m is the
		// meridian radius of curvature at each sampled latitude.
		final double a = 6378137.0, f = 1 / 298.257222101, e2 = f * (2 - f);
		final double phi = Math.toRadians (latDegrees);
		final int n = 2000;
		double sum = 0;
		for (int i = 0; i <= n; i++)
		{
			final double s = Math.sin (phi * i / n);
			final double m = a * (1 - e2) / Math.pow (1 - e2 * s * s, 1.5);
			sum += (i == 0 || i == n ? 1 : (i % 2 == 1 ? 4 : 2)) * m;
		}
		return sum * phi / n / 3;
	}

	@Test
	public void sweref99TmOnCentralMeridian ()
	{
		// On the 15° central meridian the easting equals the 500000 false easting, and the
		// northing is the arc scaled by 0.9996.
		final double[] en = CoordinateSystem.toSweRef99TMFromLatLon (new double[] {15, 60, 0});
		assertEquals (500000, en[0], 1);
		assertEquals (0.9996 * meridianArc (60), en[1], 1);

		final double[] lonLat = CoordinateSystem.toLatLongFromSweRef99 (new double[] {500000, 0.9996 * meridianArc (64), 0});
		assertEquals (15, lonLat[0], 1e-5);
		assertEquals (64, lonLat[1], 1e-5);
	}

	@Test
	public void sweref99TmRoundTripOffMeridian ()
	{
		final double[] en = CoordinateSystem.toSweRef99TMFromLatLon (new double[] {18.07, 59.33, 0});
		final double[] back = CoordinateSystem.toLatLongFromSweRef99 (en);
		assertEquals (18.07, back[0], 1e-5);
		assertEquals (59.33, back[1], 1e-5);
	}

	/** Published RT 90 2.5 gon V point: x 7453389.762, y 1727060.905 is 67°5'26.452769" N, 21°2'5.101575" E. */
	@Test
	public void rt90PublishedPoint ()
	{
		final double lat = 67 + 5 / 60.0 + 26.452769 / 3600, lon = 21 + 2 / 60.0 + 5.101575 / 3600;
		// RT 90 names northing x and easting y, so y comes first in the class's array.
		final double[] en = CoordinateSystem.toRT90FromLatLong (new double[] {lon, lat, 0});
		assertEquals (1727060.905, en[0], 1);
		assertEquals (7453389.762, en[1], 1);

		final double[] lonLat = CoordinateSystem.toLatLongFromRT90 (new double[] {1727060.905, 7453389.762, 0});
		assertEquals (lon, lonLat[0], 1e-5);
		assertEquals (lat, lonLat[1], 1e-5);
	}
}
