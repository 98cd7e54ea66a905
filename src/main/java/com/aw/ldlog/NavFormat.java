/*
 * Stateless helpers that turn raw values into display text: kilometres, milliseconds, epoch times,
 * latitude/longitude and comma-separated name lists. Distance and speed helpers take kilometres
 * and a unit code, where 1 converts to miles, 2 to nautical miles, and any other value keeps
 * kilometres. Date and duration helpers pick patterns from preference codes and a language code.
 * Bearing and distance use spherical great-circle formulas on degree inputs. List helpers split on
 * commas with surrounding whitespace and match items by exact equality against key arrays, and the
 * resource lookups select string arrays by preference integers.
 */
package com.aw.ldlog;

import android.content.Context;

import com.aw.ldlogFree.R;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class NavFormat {

    public static String formatDistance(double valKm, int unit, String langPref) {
        String suffix = " km";  // SI=0, US=1, International Nautical Mile=2
        double val = valKm;

        // US: distance
        if (unit == 1) {
            val *= 0.6213712;
            suffix = " mi";
        }

        // International Nautical Mile
        if (unit == 2) {
            val *= 0.5398938;
            // Only German gets the suffix sm; every other language code gets nm.
            if (langPref.equals("de")) {
                suffix = " sm";
            } else {
                suffix = " nm";
            }
        }

        String result;
        // Decimals shrink as the value grows, keeping about four significant digits: 5 gives
        // "5.000", 12.3456 gives "12.35", 250 gives "250.0". String.format uses the default
        // locale, so the decimal separator may be a comma.
        if (val < 10) {
            result = String.format("%.3f", val);
        } else if (val < 100) {
            result = String.format("%.2f", val);
        } else if (val < 1000) {
            result = String.format("%.1f", val);
        } else {
            // From 1000 upward the locale's integer formatter adds grouping, e.g. 1500.2 becomes
            // "1,500" in an English locale.
            result = NumberFormat.getIntegerInstance().format(val);
        }
        return result + suffix;
    }

    /**
     * Forward azimuth from point 1 to point 2, clockwise from north. atan2 yields -180..180;
     * adding 360 and taking the remainder maps it into 0..360. Example: from (0,0) to (0,1) the
     * numerator is sin(f) > 0 and the denominator is 0, so atan2 gives 90, then 450 % 360 = 90.
     */
    public static int initialBearing(double lat1, double lng1, double lat2, double lng2) {
        // Richtung zwischen Wegpunkt 1 und 2 berechnen
        double y = Math.toRadians(lat1);
        double x = Math.toRadians(lat2);
        double f = Math.toRadians(lng2 - lng1);
        double r = (Math.toDegrees(Math.atan2((Math.sin(f) * Math.cos(x)),
                (Math.cos(y) * Math.sin(x) - Math.sin(y) * Math.cos(x) * Math.cos(f)))) + 360);
        return (int) Math.round(r % 360);
    }

    public static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        //Berechnung der Luftlinie zwischen zwei Koordinaten
        double x = Math.sin(Math.toRadians(lat2 - lat1) / 2);
        double y = Math.sin(Math.toRadians(lng2 - lng1) / 2);
        double a = x * x + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * y * y;
        // This is the haversine formula: b is half the central angle, so multiplying by the
        // diameter (twice the radius) gives the arc length. Example: (0,0) to (0,1) gives b = 0.5
        // degrees = 0.0087266 rad, about 111.19 km.
        double b = Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        // earth diameter in km
        return b * 12742.00157;
    }

    /**
     * Returns the unrounded float as text, e.g. "212" gives "100.0". Any unparsable input,
     * including null, is caught and yields an empty string.
     */
    public static String toCelsius(String f) {
        try {
            float fl = Float.parseFloat(f);
            return String.valueOf(5 * (fl - 32) / 9);
        } catch (Exception e) {
            return "";
        }
    }

    public static float calcSpeedKmh(double distKm, long diffMs) {
        float speed;
        if (diffMs > 0) {
            // km per ms times 3,600,000 gives km/h: 1.5 km in 600,000 ms gives 9.0. A zero or
            // negative duration returns 0 instead of dividing by it.
            speed = (float) (distKm / diffMs) * 1000 * 60 * 60;  //km per hour
        } else {
            speed = 0;
        }
        return speed;
    }

    /**
     * Replaces each item found exactly in keys with the value at the same index, keeps unknown
     * items unchanged, drops blank items, and rejoins with ", ". keys and values are parallel
     * arrays, so values must be at least as long as keys. Example: "a, x" with keys {"a"} and
     * values {"Alpha"} gives "Alpha, x".
     */
    public static String translateList(String src, String[] keys, String[] values) {
        String result;
        result = "";  //default value
        if (!src.trim().equals("")) {
            ArrayList<String> items;
            items = new ArrayList<>(Arrays.asList(src.split("\\s*,\\s*")));
            for (int r = 0; r < items.size(); r++) {
                boolean add = false;
                if (!items.get(r).trim().equals("")) {
                    // The separator goes in only once result already has text, so the output never
                    // starts with a comma.
                    if (!result.trim().equals("")) {
                        result += ", ";
                    }
                    List<String> list;
                    list = Arrays.asList(keys);
                    int index;
                    index = list.indexOf(items.get(r));
                    if (index >= 0) {
                        result += values[index];
                        add = true;
                    }
                    if (!add) {
                        result += items.get(r);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Unit 2 first takes the km/h suffix in the else branch and is then overwritten with knots.
     * Example: 10 km/h with unit 2 gives 5.398938, printed "5.4 kn".
     */
    public static String formatSpeedFloat(float speedKmh, int unit) {
        String suffix;
        // US: miles per hour
        if (unit == 1) {
            speedKmh = (float) (speedKmh * 0.6213712);
            suffix = " mph";
        } else {
            suffix = " km/h";
        }
        // International nautical mile
        if (unit == 2) {
            speedKmh = (float) (speedKmh * 0.5398938);
            suffix = " kn";
        }
        return String.format("%.1f", speedKmh) + suffix;
    }

    public static String formatSpeedAvg(double distKm, long diffMs, int unit) {
        // US: miles per hour
        String suffix;
        // The distance is converted before dividing by time, so the rate matches the suffix: 10 km
        // over 3,600,000 ms with unit 1 gives 6.213712 mi, printed "6.2 mph".
        double speed = distKm;
        if (unit == 1) {
            speed *= 0.6213712;
            suffix = " mph";
        } else {
            suffix = " km/h";
        }
        // International nautical mile
        if (unit == 2) {
            speed *= 0.5398938;
            suffix = " kn";
        }
        String result;
        if (diffMs > 0) {
            speed = (speed / diffMs) * 1000 * 60 * 60;  //km per hour
            result = String.format("%.1f", speed);
        } else {
            // A zero or negative duration prints "0" followed by the unit suffix.
            result = "0";
        }
        result += suffix;
        return result;
    }

    /**
     * Same computation as initialBearing, returned as text with a degree sign, e.g. "90°".
     */
    public static String formatBearing(double lat1, double lng1, double lat2, double lng2) {
        // Richtung zwischen Wegpunkt 1 und 2 berechnen
        double y = Math.toRadians(lat1);
        double x = Math.toRadians(lat2);
        double f = Math.toRadians(lng2 - lng1);
        double r = (Math.toDegrees(Math.atan2((Math.sin(f) * Math.cos(x)),
                (Math.cos(y) * Math.sin(x) - Math.sin(y) * Math.cos(x) * Math.cos(f)))) + 360);
        return String.valueOf((int) Math.round(r % 360)) + "\u00b0";
    }

    /**
     * Unlike toCelsius, this rounds to a whole number: "20.5" gives 68.9, returned as "69".
     * Failures give an empty string.
     */
    public static String toFahrenheit(String c) {
        try {
            float cf = Float.parseFloat(c);
            double fl = cf * 1.8 + 32;
            return String.valueOf(Math.round(fl));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * With isoFormat the result is decimal hours: 5,400,000 ms gives "1.5 hrs", or "1.5 Std." in
     * German. Otherwise days, h:mm or minutes are built; 90,061,000 ms gives "1 d, 1:01 h",
     * 125,000 gives "2:05 min", 45,400 gives "45 s", and 0 gives "--".
     */
    public static String formatDuration(long difMs, String langPref, boolean isoFormat) {
        // Ausgabeformat für Zeitdauer
        String result;
        String[] ts;
        StringBuilder sb;
        int mn;
        int hr;
        int ds;
        // Slot order is day, hour, minute, second, decimal-hours unit; French and German replace
        // the day letter, and German also replaces the decimal-hours unit.
        ts = new String[]{"d", "h", "min", "s", "hrs"};
        if (langPref.equals("fr")) {
            ts[0] = "j";
        }
        if (langPref.equals("de")) {
            ts[0] = "t";
            ts[4] = "Std.";
        }
        if (isoFormat) {
            String strh = String.format("%.1f",
                    (float) difMs / (3600 * 1000));
            result = strh + " " + ts[4];
        } else {
            if (difMs != 0) {
                sb = new StringBuilder();
                mn = (int) (difMs / (1000 * 60)) % 60;
                hr = (int) (difMs / (1000 * 60 * 60)) % 24;
                // Minutes and hours are taken modulo their next larger unit, and days are not
                // capped, so each field holds only its own share of the span.
                ds = (int) (difMs / (1000 * 60 * 60 * 24));
                if (ds > 0) {
                    sb.append(ds);
                    sb.append(" ");
                    sb.append(ts[0]);
                    sb.append(", ");
                }
                if (hr > 0 || ds > 0) {
                    sb.append(hr);
                    sb.append(":");
                }
                if (difMs >= (long) (1000 * 60)) {
                    // Minutes get a leading zero only when an hour field precedes them, as in
                    // "1:01".
                    if (mn < 10 && (hr > 0 || ds > 0)) {
                        sb.append("0");
                    }
                    sb.append(mn);
                    // below ten minutes also show the seconds
                    if (mn < 10 && hr == 0 && ds == 0) {
                        sb.append(":");
                        // Seconds are whatever remains after the whole minutes, rounded: 125,000 -
                        // 120,000 gives 5, padded to "05".
                        int sec = Math.round((difMs - mn * 60000) / 1000.0F);
                        if (sec < 10) {
                            sb.append("0");
                        }
                        sb.append(sec);
                    }
                    sb.append(" ");
                    if (hr <= 0 && ds <= 0) {
                        sb.append(ts[2]);
                    } else {
                        sb.append(ts[1]);
                    }
                } else {
                    // Under one minute only rounded seconds are shown: 45,400 ms gives "45 s".
                    sb.append(Math.round(difMs / 1000.0F));
                    sb.append(" ");
                    sb.append(ts[3]);
                }
                result = sb.toString();
            } else {
                result = "--";
            }
        }
        return result;
    }

    /**
     * showDate picks separator and field order: 0 dots, 1 dashes, 2 slashes day-first, 3 slashes
     * month-first, 4 slashes year-first, 5 dashes year-first, 6 space plus offset, 7 literal T
     * plus offset. The year is omitted when it equals the current year and fullYear is false, is
     * two digits otherwise, and fullNum forces four digits. Other codes keep the yyyy-MM-dd
     * default; 0 returns "--".
     */
    public static String formatDateTime(long datTi, String tzStr, int showDate, boolean fullYear, boolean fullNum, boolean noDate) {
        // Ausgabeformat für das Datum
        String result;
        String df;             /* pattern of SimpleDateFormat */
        String dty;            // date year string
        String cty;            // current year string

        result = "--";
        if (datTi != 0) {
            df = "yyyy-MM-dd - HH:mm";
            if (noDate) {
                df = "HH:mm";
            } else {
                // Both years are formatted in the device's default zone, not in tzStr, before the
                // same-year comparison.
                cty = new SimpleDateFormat("yyyy").format(new Date(System.currentTimeMillis()));
                dty = new SimpleDateFormat("yyyy").format(new Date(datTi));
                if (showDate == 0) {
                    df = cty.equals(dty) && !fullYear ? "dd.MM. - HH:mm" : "dd.MM.yy - HH:mm";
                    if (fullNum) {
                        df = "dd.MM.yyyy - HH:mm";
                    }
                } else if (showDate == 1) {
                    df = cty.equals(dty) && !fullYear ? "dd-MM - HH:mm" : "dd-MM-yy - HH:mm";
                    if (fullNum) {
                        df = "dd-MM-yyyy - HH:mm";
                    }
                } else if (showDate == 2) {
                    df = cty.equals(dty) && !fullYear ? "dd/MM - HH:mm" : "dd/MM/yy - HH:mm";
                    if (fullNum) {
                        df = "dd/MM/yyyy - HH:mm";
                    }
                } else if (showDate == 3) {
                    df = cty.equals(dty) && !fullYear ? "MM/dd - HH:mm" : "MM/dd/yy - HH:mm";
                    if (fullNum) {
                        df = "MM/dd/yyyy - HH:mm";
                    }
                } else if (showDate == 4) {
                    df = cty.equals(dty) && !fullYear ? "MM/dd - HH:mm" : "yy/MM/dd - HH:mm";
                    if (fullNum) {
                        df = "yyyy/MM/dd - HH:mm";
                    }
                } else if (showDate == 5) {
                    df = cty.equals(dty) && !fullYear ? "MM-dd - HH:mm" : "yy-MM-dd - HH:mm";
                    if (fullNum) {
                        df = "yyyy-MM-dd - HH:mm";
                    }
                } else if (showDate == 6) {
                    // For codes 6 and 7, tzStr is appended to the pattern, so the offset text
                    // appears after the time.
                    df = cty.equals(dty) && !fullYear ? "MM-dd HH:mm"+ tzStr : "yy-MM-dd HH:mm"+ tzStr;
                    if (fullNum) {
                        df = "yyyy-MM-dd HH:mm"+ tzStr;
                    }
                } else if (showDate == 7) {
                     df = cty.equals(dty) && !fullYear ? "MM-dd'T'HH:mm"+ tzStr: "yy-MM-dd'T'HH:mm"+ tzStr;
                    if (fullNum) {
                        df = "yyyy-MM-dd'T'HH:mm"+ tzStr;
                   }
                }

            }

            if (!df.equals("")) {
                SimpleDateFormat dateFormat = new SimpleDateFormat(df);
                if (!tzStr.trim().equals("") ){
                    // TimeZone.getTimeZone falls back to GMT for an id it cannot parse, so tzStr
                    // must be an offset such as "+02:00" for this to apply it. A blank tzStr keeps
                    // the device's default zone.
                    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT" + tzStr));
                }
                result = dateFormat.format(new Date(datTi));
            }
        }
        return result;
    }


    public static String formatTimeOfDay(long datTi, boolean fullNum) {
        // Ausgabeformat für Zeit
        String result;
        SimpleDateFormat dateFormat;
        if (datTi != 0) {
            // fullNum adds seconds; a timestamp of 0 is treated as unset and gives "--".
            if (fullNum) {
                dateFormat = new SimpleDateFormat("HH:mm:ss");
            } else {
                dateFormat = new SimpleDateFormat("HH:mm");
            }
            result = dateFormat.format(new Date(datTi));
        } else {
            result = "--";
        }
        return result;
    }

    public static String formatIsoTime(long datTi, String tzStr) {
        SimpleDateFormat sd;

        // A blank tzStr renders in UTC with a literal Z; otherwise the time is rendered in that
        // GMT offset, with tzStr appended as its suffix.
        if (tzStr.trim().equals("")) {
            sd = new SimpleDateFormat("yyy-MM-dd'T'HH:mm:ss'Z'");
            sd.setTimeZone(TimeZone.getTimeZone("UTC"));
        } else {
            sd = new SimpleDateFormat("yyy-MM-dd'T'HH:mm:ss" + tzStr);
            sd.setTimeZone(TimeZone.getTimeZone("GMT" + tzStr));
        }
        return sd.format(new Date(datTi));
    }

    /**
     * Returns {latitude, longitude} text. Code 3 gives signed decimal degrees with six decimals,
     * in a US locale so the separator is always a dot, zero-padded to width 9 (7.5 gives
     * "07.500000"). Codes 0 to 2 loop over both values and turn the sign into a hemisphere letter.
     * Code 5 and codes above 3 fill only result[0] with grid text and leave result[1] empty.
     */
    public static String[] formatCoordinates(double lat, double lng, int coordFormatPref, String langPref, boolean reduceDecimals) {
        // Ausgabeformat für Koordinaten

        double tmpNum;           // for rounding, truncating
        String[] result;         // result array of strings
        StringBuilder sb;
        int intPart;
        String intPrtStr1;
        double decPart1;
        String decPrtStr1;
        String intPrtStr2;
        String decPrtStr2;
        double tmpFlt;
        int r;
        String suffix2;

        result = new String[]{"", ""};
        if (coordFormatPref == 3) {
            result[0] = String.format(Locale.US, "%09.6f", lat);
            result[1] = String.format(Locale.US, "%09.6f", lng);
        } else if (coordFormatPref < 3) {
            for (r = 0; r <= 1; r++) {
                // Latitude gets N or S. Longitude gets E or W, except that German uses O for east
                // and French uses O for west.
                suffix2 = "O";
                if (r == 0) {
                    tmpFlt = lat;
                    if (tmpFlt >= 0) {
                        suffix2 = "N";
                    } else {
                        suffix2 = "S";
                    }
                } else {
                    tmpFlt = lng;
                    if (tmpFlt >= 0) {
                        suffix2 = "E";
                        if (langPref.equals("de")) {
                            suffix2 = "O";
                        }
                    } else {
                        suffix2 = "W";
                        if (langPref.equals("fr")) {
                            suffix2 = "O";
                        }
                    }
                }
                sb = new StringBuilder();
                if (coordFormatPref == 0) { /*  DD.ddddd°X */
                    tmpFlt = Math.abs(tmpFlt);
                    // Five decimals are truncated by default, and reduceDecimals rounds instead:
                    // 12.345678 gives 12.34567 or 12.34568. %08.5f pads single-digit degrees, so
                    // 7.5 prints "07.50000°N".
                    tmpNum = (double) ((int) (tmpFlt * 100000)) / 100000;
                    if (reduceDecimals) {
                        tmpNum = (double) Math.round(tmpFlt * 100000) / 100000;
                    }
                    sb.append(String.format("%08.5f", tmpNum)).append((char) 176).append(suffix2);
                } else {
                    intPart = (int) Math.abs(tmpFlt);
                    intPrtStr1 = String.format("%02d", intPart);
                    // The fractional degree is turned into minutes: 12.5 gives whole part 12 and
                    // 30.0 minutes.
                    decPart1 = (Math.abs(tmpFlt) - (double) intPart) * 60;
                    if (coordFormatPref == 1) {/* DD°MM.mmm'X */
                        // Minutes keep three decimals, truncated unless reduceDecimals is set:
                        // 12.5 prints "12°30.000'N".
                        tmpNum = (double) ((int) (decPart1 * 1000)) / 1000;
                        if (reduceDecimals) {
                            tmpNum = (double) Math.round((decPart1 * 1000)) / 1000;
                        }
                        decPrtStr1 = String.format("%06.3f", tmpNum);
                        sb.append(intPrtStr1).append((char) 176).append(decPrtStr1).append((char) 39).append(suffix2);
                    } else if (coordFormatPref == 2) { /* DD°MM'SS.s''X */
                        tmpNum = (double) ((int) decPart1);
                        // Seconds are scaled by ten so that truncating or rounding to an integer
                        // keeps tenths. Example: 12.7578125 gives 45.46875 minutes, so 45 whole
                        // minutes, then 281.25, giving 28.1 seconds, printed "12°45'28.1''N".
                        decPart1 = (decPart1 - tmpNum) * 60 * 10;
                        intPrtStr2 = String.valueOf((int) tmpNum);
                        if (intPrtStr2.length() < 2) {
                            intPrtStr2 = "0" + intPrtStr2;
                        }
                        tmpNum = (double) ((int) decPart1) / 10;
                        if (reduceDecimals) {
                            tmpNum = (double) Math.round(decPart1) / 10;
                        }
                        decPrtStr2 = String.format("%04.1f", tmpNum);
                        sb.append(intPrtStr1).append((char) 176).append(intPrtStr2).append((char) 39).append(decPrtStr2);
                        sb.append((char) 39).append((char) 39).append(suffix2);
                    }
                }
                result[r] = sb.toString();
            }
        } else if (coordFormatPref == 5) {
            // Only the single grid string is produced for these codes; the second slot stays
            // empty.
            result[0] = new GridFormat().formatGridA(lat, lng);
        } else {
            result[0] = new GridFormat().formatGridB(lat, lng);
        }
        return result;
    }

    /**
     * result[0] takes the first item found in known, and result[1] gathers every other non-blank
     * item, later known ones included, joined by ", ". Example: "x, Main, Jib" with known
     * {"Main","Jib"} gives {"Main", "x, Jib"}.
     */
    public static String[] splitKnownNames(String src, String[] known) {
        String[] result;
        List<String> items;
        result = new String[]{"", ""};
        if (!src.trim().equals("")) {
            items = new ArrayList<>(Arrays.asList(src.split("\\s*,\\s*")));
            for (int r = 0; r < items.size(); r++) {
                if (!items.get(r).trim().equals("")) {
                    int index;
                    List<String> list;
                    list = Arrays.asList(known);
                    index = list.indexOf(items.get(r));
                    if (index >= 0 && result[0].trim().equals("")) {
                        result[0] = known[index];
                    } else {
                        if (!result[1].trim().equals("")) {
                            result[1] += ", ";
                        }
                        result[1] += items.get(r);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Items of b come first in their order, followed by those of a that were not consumed. Each b
     * item removes at most one equal entry from a, so extra duplicates in a stay. Example: a = "x,
     * y" and b = "y, z" give [y, z, x]; two blank inputs give an empty list.
     */
    public static ArrayList<String> mergeLists(String a, String b) {
        ArrayList<String> result;
        ArrayList<String> oldList;
        ArrayList<String> newList;
        result = new ArrayList<>();
        if (!b.trim().equals("") || !a.trim().equals("")) {
            newList = new ArrayList<>(Arrays.asList(b.split("\\s*,\\s*")));
            oldList = new ArrayList<>(Arrays.asList(a.split("\\s*,\\s*")));
            for (int i = 0; i < newList.size(); i++) {
                if (!newList.get(i).trim().equals("")) {
                    result.add(newList.get(i));
                    int index = oldList.indexOf(newList.get(i));
                    if (index >= 0) {
                        oldList.remove(index);
                    }
                }
            }
            for (int i = 0; i < oldList.size(); i++) {
                if (!oldList.get(i).trim().equals("")) {
                    result.add(oldList.get(i));
                }
            }
        }
        return result;
    }

    /**
     * Look up the array of fore sail names for a boat class.
     *
     * @param boatClass Integer value with boatClass id
     * @param ctx       Context that contains resources
     * @return          Returns array of strings with the fore sail names
     */
    public static String[] getForeSailNames(Context ctx, int boatClass) {
        String[] result;

        if (boatClass == 0) {
            result = ctx.getResources().getStringArray(R.array.wp_s_R_ForeSail_S);
        } else if (boatClass == 1) {
            result = ctx.getResources().getStringArray(R.array.wp_s_R_ForeSail_RG);
        } else {
            // Any boatClass other than 0 or 1, negatives included, falls back to this third array.
            result = ctx.getResources().getStringArray(R.array.wp_s_R_ForeSail_RJ);
        }
        return result;
    }

    /**
     * Look up the array of wind strength names.
     *
     * @param knotPref unit selection: 1 knots, 2 Beaufort and knots, 3 m/s, else Beaufort
     * @param bftPref  selects the WindStrB variant of the arrays
     * @param ctx      Context that contains resources
     * @return         Returns array of strings with the wind strength names
     */
    public static String[] getWindStrings(Context ctx, int knotPref, boolean bftPref) {
        // returns array of strings with the default wind strength names
        String[] result;

        if (knotPref == 1) {
            if (bftPref) {
                result = ctx.getResources().getStringArray(R.array.wp_s_R_WindStrB_Kn);
            } else {
                result = ctx.getResources().getStringArray(R.array.wp_s_R_WindStr_Kn);
            }
        } else if (knotPref == 2) {
            if (bftPref) {
                result = ctx.getResources().getStringArray(R.array.wp_s_R_WindStrB_Bft_Kn);
            } else {
                result = ctx.getResources().getStringArray(R.array.wp_s_R_WindStr_Bft_Kn);
            }
        } else if (knotPref == 3) {
            if (bftPref) {
                result = ctx.getResources().getStringArray(R.array.wp_s_R_WindStrB_ms);
            } else {
                result = ctx.getResources().getStringArray(R.array.wp_s_R_WindStr_ms);
            }
        } else if (bftPref) {
            result = ctx.getResources().getStringArray(R.array.wp_s_R_WindStrB_Bft);
        } else {
            result = ctx.getResources().getStringArray(R.array.wp_s_R_WindStr_Bft);
        }
        return result;
    }

    /**
     * Linear exact-match search. It returns 0 both when key is first and when it is absent, so
     * callers fall back to the first entry.
     */
    public static int indexOfString(String[] strArray, String key) {
        for (int i = 0; i < strArray.length; i++) {
            if (strArray[i].equals(key)) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Unlike translateList, items not in keys are dropped, and the output keeps src order: "a, x,
     * b" with keys {a,b} and values {A,B} gives "A, B".
     */
    public static String mapOrderedNames(String src, String[] keys, String[] values) {
        String result;
        ArrayList<String> items;

        result = ""; /*default*/
        if (!src.trim().equals("")) {
            items = new ArrayList<>(Arrays.asList(src.split("\\s*,\\s*")));
            for (int r = 0; r < items.size(); r++) {
                List<String> list;
                list = Arrays.asList(keys);
                int index;
                index = list.indexOf(items.get(r));
                if (index >= 0) { /*in array*/
                    if (!result.trim().equals("")) {
                        result += ", ";
                    }
                    result += values[index];
                }
            }
        }
        return result;
    }

    public static String roundNumericString(String strVal) {
        // round values to integer
        String result;                  // result to return
        String numericString;           // integer equivalent numeric string
        float numericWithCommas;

        result = strVal;                /* default */
        // Only text containing a dot is parsed and rounded half up: "3.5" gives "4" and "-2.5"
        // gives "-2". Text without a dot is returned unchanged even if it is not numeric, and
        // dotted text that fails to parse becomes empty.
        if (strVal.indexOf(".") >= 0) { /*ensure decimal point */
            try {
                numericWithCommas = Float.parseFloat(strVal);
                numericString = String.valueOf(Math.round(numericWithCommas));
                result = numericString;
            } catch (Exception e) {
                result = "";
            }
        }
        return result;
    }

    public static String formatFileTimestamp(Long datTi) {
        String tmpStr;
        String result;
        if (datTi == null) {
            datTi = System.currentTimeMillis();
        }
        result = "";

        try {
            // A null timestamp means now. Date and time are joined by an underscore, with dashes
            // in place of colons, so the result contains no colons or spaces.
            tmpStr = new SimpleDateFormat("yyyy-MM-dd_HH-mm").format(new Date(datTi));
            result = tmpStr;
        } catch (Exception e) {
            result = "";
        }

        return result;
    }

    public static int roundScaled(float value, float factor) {
        // Adding 0.5 before truncating rounds half up for non-negative products: 2.3 × 1.5 = 3.45
        // gives 3, and 1.7 × 1.5 = 2.55 gives 3. Negative products truncate toward zero, so -1.2
        // gives 0.
        return (int) (value * factor + 0.5);
    }

    public static int adjustLimit(int max, int value) {
        // keep value at least 10000 below max (50000 when max is below 60000)
        int result;

        result = value;
        // Example: max 100000 with value 95000 gives 90000; max 55000 with value 50000 gives
        // 50000; a value at or below max - 10000 is returned unchanged.
        if (value > (max - 10000)) {
            if (max < 60000) {
                result = 50000;
            } else {
                result = max - 10000;
            }
        }
        return result;
    }
}
