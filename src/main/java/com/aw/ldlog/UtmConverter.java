package com.aw.ldlog;

/**
 * UTM positions on WGS84 (transverse Mercator, Krueger series to third order, about a millimetre
 * inside a zone). The text form is "zone band easting northing", for example "30 U 555404 5372147",
 * the form AeditDest shows in its zone and band spinners and its two number fields.
 * GridFormat builds its UTM and MGRS positions on toUtm.
 */
public class UtmConverter
{
	private static final double A = 6378137.0;				// WGS84 semi-major axis
	private static final double F = 1 / 298.257223563;		// WGS84 flattening
	private static final double K0 = 0.9996;
	private static final double N = F / (2 - F);
	private static final double E = Math.sqrt(F * (2 - F));
	private static final double AA = A / (1 + N) * (1 + N * N / 4 + N * N * N * N / 64);
	private static final double[] ALPHA = {N / 2 - 2 * N * N / 3 + 5 * N * N * N / 16, 13 * N * N / 48 - 3 * N * N * N / 5, 61 * N * N * N / 240};
	private static final double[] BETA = {N / 2 - 2 * N * N / 3 + 37 * N * N * N / 96, N * N / 48 + N * N * N / 15, 17 * N * N * N / 480};
	private static final double[] DELTA = {2 * N - 2 * N * N / 3 - 2 * N * N * N, 7 * N * N / 3 - 8 * N * N * N / 5, 56 * N * N * N / 15};
	// latitude bands of 8 degrees from 80S, X covers 72N..84N
	static final String BANDS = "CDEFGHJKLMNPQRSTUVWX";

	/**
	 * @return "zone band easting northing", easting and northing rounded to whole metres
	 */
	public String formatUtm(double lat, double lng)
	{
		double[] utm = toUtm(lat, lng);
		return (int)utm[0] + " " + BANDS.charAt((int)utm[1]) + " " + Math.round(utm[2]) + " " + Math.round(utm[3]);
	}

	/**
	 * Takes the form formatUtm gives back to {lat, lng}. Throws on a malformed string (not four
	 * parts, zone outside 1..60, band not a band letter, a number that cannot be parsed).
	 */
	public double[] parseUtm(String utm)
	{
		String[] parts = utm.trim().split(" ");
		int zone = Integer.parseInt(parts[0]);
		if(parts.length != 4 || zone < 1 || zone > 60 || parts[1].length() != 1 || BANDS.indexOf(parts[1].toUpperCase()) < 0)
		{
			throw new IllegalArgumentException("malformed UTM position: " + utm);
		}
		double xi = (Double.parseDouble(parts[3]) - (parts[1].compareToIgnoreCase("N") < 0 ? 10000000 : 0)) / (K0 * AA);
		double eta = (Double.parseDouble(parts[2]) - 500000) / (K0 * AA);
		double xi1 = xi, eta1 = eta;
		for(int j = 1; j <= 3; j++)
		{
			xi1 -= BETA[j - 1] * Math.sin(2 * j * xi) * Math.cosh(2 * j * eta);
			eta1 -= BETA[j - 1] * Math.cos(2 * j * xi) * Math.sinh(2 * j * eta);
		}
		double chi = Math.asin(Math.sin(xi1) / Math.cosh(eta1));
		double lat = chi;
		for(int j = 1; j <= 3; j++)
		{
			lat += DELTA[j - 1] * Math.sin(2 * j * chi);
		}
		double lng = zone * 6 - 183 + Math.toDegrees(Math.atan2(Math.sinh(eta1), Math.cos(xi1)));
		return new double[]{Math.toDegrees(lat), lng};
	}

	/**
	 * @return {zone, band index in BANDS, easting, northing} in metres, with the zone exceptions
	 * of Norway and Svalbard
	 */
	static double[] toUtm(double lat, double lng)
	{
		int zone = (int)Math.floor((lng + 180) / 6) % 60 + 1;
		int band = Math.max(0, Math.min(19, (int)Math.floor((lat + 80) / 8)));
		if(band == 17 && zone == 31 && lng >= 3) zone = 32;
		if(band == 19 && zone >= 32 && zone <= 36) zone = lng < 9 ? 31 : lng < 21 ? 33 : lng < 33 ? 35 : 37;
		double phi = Math.toRadians(lat);
		double lambda = Math.toRadians(lng - (zone * 6 - 183));
		double t = Math.sinh(atanh(Math.sin(phi)) - E * atanh(E * Math.sin(phi)));
		double xi1 = Math.atan2(t, Math.cos(lambda));
		double eta1 = atanh(Math.sin(lambda) / Math.sqrt(1 + t * t));
		double xi = xi1, eta = eta1;
		for(int j = 1; j <= 3; j++)
		{
			xi += ALPHA[j - 1] * Math.sin(2 * j * xi1) * Math.cosh(2 * j * eta1);
			eta += ALPHA[j - 1] * Math.cos(2 * j * xi1) * Math.sinh(2 * j * eta1);
		}
		return new double[]{zone, band, 500000 + K0 * AA * eta, K0 * AA * xi + (lat < 0 ? 10000000 : 0)};
	}

	private static double atanh(double x)
	{
		return 0.5 * Math.log((1 + x) / (1 - x));
	}
}
