package com.aw.ldlog;

/**
 * Grid positions for NavFormat.formatCoordinates: format 4 (formatGridB) is UTM, format 5
 * (formatGridA) MGRS, both from UtmConverter's conversion on WGS84.
 */
public class GridFormat
{
	/**
	 * MGRS with 1 m resolution, for example "31N AA 66021 00000". Easting and northing inside the
	 * 100 km square are truncated, as MGRS does.
	 */
	public String formatGridA(double lat, double lng)
	{
		double[] utm = UtmConverter.toUtm(lat, lng);
		int zone = (int)utm[0];
		// The column letters repeat every third zone, the row letters (20) start at F in even zones.
		String columns = new String[]{"STUVWXYZ", "ABCDEFGH", "JKLMNPQR"}[zone % 3];
		String rows = "ABCDEFGHJKLMNPQRSTUV";
		int east = (int)Math.floor(utm[2]);
		int north = (int)Math.floor(utm[3]);
		return zone + "" + UtmConverter.BANDS.charAt((int)utm[1]) + " " + columns.charAt(east / 100000 - 1)
				+ rows.charAt((north / 100000 + (zone % 2 == 0 ? 5 : 0)) % 20) + " "
				+ String.format(java.util.Locale.US, "%05d %05d", east % 100000, north % 100000);
	}

	/**
	 * UTM, "zone band easting northing" as UtmConverter.formatUtm gives it.
	 */
	public String formatGridB(double lat, double lng)
	{
		return new UtmConverter().formatUtm(lat, lng);
	}
}
