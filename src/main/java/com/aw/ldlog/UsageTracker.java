/*
 * Sends a usage report to a reporting server in the background and applies the server's reply to a
 * locally stored block flag. startReport creates a ReportTask unless one is still running. The
 * task's doInBackground calls sendUsageReport, which gathers ids, build and device data and
 * counters from default shared preferences, form-encodes them and POSTs them, then sets or clears
 * the "block" preference when the reply carries the expected markers. Between reports the counters
 * are kept up to date by saveUsageCounts, incrementTripCount and incrementRouteCount, all stored
 * as strings. Static fields hold the task, the last reply, the cached installation id and
 * licensing references; stopReporting cancels a running task and calls resetLicensing.
 */
package com.aw.ldlog;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

// usage report to the server
public final class UsageTracker {

  ///////////////////////////////////////////////////////////////////////
  // Data sent to the server
  //
  // installation id
  // android id
  // locale
  // android sdk version
  // package name
  // application version
  // app version flag
  // stored number of trip waypoints
  // stored number of routes
  // stored number of total trip kilometers
  // second map flag
  // waypoint count
  // trip type
  // first waypoint time (seconds)
  // signature hash code
  // device model name
  // fix settings
  // blocked state
  ///////////////////////////////////////////////////////////////////////

  // cleared when a report task is created
    public static  boolean reportDone = false;


  
  ///////////////////////////////////////////////////////////////////////
  // licensing objects, released when reporting stops
  private static com.google.android.vending.licensing.LicenseChecker licenseChecker = null;
  private static com.google.android.vending.licensing.LicenseCheckerCallback licenseCallback = null;
  private static com.google.android.vending.licensing.Policy licenseObserver = null;

  /**
   * An exception from onDestroy() is swallowed so the remaining references are still cleared.
   */
  private static void resetLicensing() {
    if (licenseChecker != null) {
      try {
        licenseChecker.onDestroy();
      } catch (Exception e) {
      }
    }
    if (licenseCallback != null) {
      licenseCallback = null;
    }
    if (licenseObserver != null) {
      licenseObserver = null;
    }
  }

  ///////////////////////////////////////////////////////////////////////

  public static String serverResponse = "none";
  /**
   * The last task started. It is kept after it finishes so startReport and cancelReport can check
   * its status, which is how a second report is refused while one is still running.
   */
  private static ReportTask reportTask = null;

  // installation id (can be "beta-" + id)
  private static String installationId = null;
  /**
   * While true, getInstallationId prefixes the id with "beta-". This happens only when the id is
   * first read and cached, so changing the flag later does not alter a cached id.
   */
  private static boolean isBeta = false;

  /**
   * Chooses the https or the plain http endpoint in sendUsageReport. Once an SDK below 9 is seen
   * it is set to false and keeps that value for the rest of the process.
   */
  private static boolean useHttps = true;
  
  /**
   * Only a RUNNING task is interrupted; a PENDING or FINISHED task is left as it is.
   * resetLicensing runs in either case.
   */
  private static void cancelReport() {
    if (reportTask != null) {
      if (reportTask.getStatus() == AsyncTask.Status.RUNNING) {
        reportTask.cancel(true);
      }
    }
    resetLicensing();
  }

  /**
   * Returns without doing anything while the previous task is RUNNING, so only one report started
   * here is in flight at a time; otherwise a new task replaces the reference. mapChanged is stored
   * in the task's blocked field and arrives in sendUsageReport as its mapChanged argument, sent as
   * sm. tripWpts is sent as wc and nRoutes as tp.
   */
  public static void startReport(Context context, int tripWpts,
      int nRoutes, boolean mapChanged, int km) {
    if (reportTask != null) {
      if (reportTask.getStatus() == AsyncTask.Status.RUNNING) {
        return;
      }
    }
    reportTask = new ReportTask(context, tripWpts, nRoutes,
        mapChanged, km);
    // execute runs doInBackground off the main thread. The empty array fills the varargs, which
    // doInBackground does not read.
    reportTask.execute(new String[0]);
  }

  // package key (currently empty)
  public static String getPackageKey(Context context) {
    String appID = context.getPackageName();
    String pkInfo = "";
    return pkInfo;
  }

  // AsyncTask to report in background (network code not allowed in main thread)
  private static class ReportTask extends AsyncTask<String, String, String[]> {

    // data
    private Context context;
    private int tripCount;
    private int routeCount;
    private boolean blocked;
    private int kmCount;

    // parameter references
    ReportTask(Context ctx, int tc, int rc, boolean mcState,
        int km) {
      this.context = ctx;
      this.tripCount = tc;
      this.routeCount = rc;
      this.blocked = mcState;
      this.kmCount = km;
      // Clearing reportDone here makes it read false from the moment a report is scheduled until
      // onPostExecute sets it. A cancelled task never sets it back to true.
      reportDone = false;
    }

    // heavy stuff in background
    @Override
    protected String[] doInBackground(String... arg0) {
      // The one-element empty result only reaches onPostExecute, which ignores it.
      String[] x = new String[1];
      x[0] = "";
      sendUsageReport(context, tripCount, routeCount, blocked,
          kmCount);
      return x;
    }

    @Override
    protected void onPostExecute(String[] result) {
      // Releasing the Context matters because the finished task stays referenced by reportTask.
      context = null;
      reportDone = true;
    }

    @Override
    protected void onCancelled(String[] result) {
      // Both onCancelled variants also release the Context, and reportDone stays false after a
      // cancellation.
      context = null;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onCancelled() {
      context = null;
    }
  }

  // Make a capitalized device model name
  public static String getDeviceModel() {
    // Avoids repeating the brand when the model already starts with it, compared
    // case-insensitively. For example, manufacturer "lab" with model "Lab 5" gives "Lab 5", and
    // with model "T5" gives "Lab T5".
    String manufacturer = Build.MANUFACTURER;
    String model = Build.MODEL;
    if (model.toUpperCase().startsWith(manufacturer.toUpperCase())) {
      return capitalize(model);
    } else {
      return capitalize(manufacturer) + " " + capitalize(model);
    }
  }

  // Start the one time HTTP POST request.
  private static void sendUsageReport(Context context,
      int tripCount,
      int routeCount, boolean mapChanged, int km) {

     // Every value starts with a default, so the report is still sent when collection stops
     // partway. The counter defaults match those that saveUsageCounts assumes.
     String instId = "";
    String androidId = "";
    String devModel = "";
    String locale = "";
    String sdk = "0";
    String pkName = "-";
    String pkVers = "0";
    String sigHash = "0";
    String app = "1"; // version flag
    String n_tripCount = "1"; // set trips
    String n_routeCount = "1"; // set routes
    String n_km = "0"; // set kilometers
    String n_mapChg = mapChanged ? "1" : "0"; // second map
    // wc and tp come from the startReport arguments, unlike tc and rc, which are read from
    // preferences below.
    String n_wpts = String.valueOf(tripCount);
    String n_type = String.valueOf(routeCount);
    String firstWpt = "0"; // first wpt
    String einstellungen = "0";
    String alarmClock = "0";
    boolean blocked = false;

    // collect values; on the first error the rest keep their defaults
    try {

      // installation id
      instId = getInstallationId(context);

      // basic
      sdk = String.valueOf(Build.VERSION.SDK_INT);
      pkName = context.getPackageName();
      pkVers = String.valueOf(context.getPackageManager().getPackageInfo(
          context.getPackageName(), 0).versionCode);

      // signature hash code
      sigHash = String
          .valueOf(context.getPackageManager()
              .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0]
              .hashCode());

      // android id
      androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");

      // device model name
      devModel = getDeviceModel();

      // language code
      locale = Locale.getDefault().toString();

      // stored counts
      SharedPreferences prefs = PreferenceManager
          .getDefaultSharedPreferences(context);
      // These counters are stored as strings by saveUsageCounts and the increment methods, so they
      // are read with getString. A non-string value under one of these keys throws, and every
      // later field keeps its default.
      n_tripCount = prefs.getString("trip_count", "1");
      n_routeCount = prefs.getString("route_count", "1");
      n_km = prefs.getString("km_count", "0");

      firstWpt = prefs.getString("f_wp_time", "0");
      // Drops the last three characters, e.g. "123456789" becomes "123456". Values of at most
      // three characters, such as the default "0", are sent unchanged.
      if (firstWpt.length() > 3) {
        // only up to seconds
        firstWpt = firstWpt.substring(0, firstWpt.length() - 3);
      } 

      // This local flag comes from the stored "block" preference, which setBlocked writes. It is
      // not the task's field of the same name, and it is sent as bl.
      blocked = prefs.getBoolean("block", false);

      einstellungen = prefs.getString("use_alarm_clock_fix", "0");
      alarmClock = prefs.getString("use_alarm_10sec_fix", "0");
    } catch (Exception ex) {
    }

    try {

      // assemble data
      Map<String, String> params = new LinkedHashMap<String, String>();
      // LinkedHashMap keeps insertion order, so the POST body lists the keys in exactly this
      // order.
      params.put("q", "n");
      params.put("id", instId);
      params.put("dv", androidId);
      params.put("lc", locale);
      params.put("sv", sdk);
      params.put("pk", pkName);
      params.put("av", pkVers);
      params.put("vf", app);
      params.put("tc", n_tripCount);
      params.put("rc", n_routeCount);
      params.put("kc", n_km);
      params.put("sm", n_mapChg);
      params.put("wc", n_wpts);
      params.put("tp", n_type);
      params.put("ft", firstWpt);
      params.put("si", sigHash);
      params.put("dn", devModel);
      params.put("f1", einstellungen);
      params.put("f2", alarmClock);
      // A random number from 0 to 9999, so two otherwise identical reports still differ in their
      // body.
      params.put("n", String.valueOf((int) (10000 * Math.random())));
      if (blocked) {
        params.put("bl", "1");
      } else {
        params.put("bl", "0");
      }

      // assemble post data
      StringBuilder _postData = new StringBuilder();
      // Keys and values are URL-encoded as UTF-8 and the pairs are joined with '&', giving a body
      // like q=n&id=.... String.valueOf turns a null value, such as an absent android id or an
      // installation id that could not be read, into the text "null".
      for (Map.Entry<String, String> param : params.entrySet()) {
        if (_postData.length() != 0) {
          _postData.append('&');
        }
        _postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
        _postData.append('=');
        _postData.append(URLEncoder.encode(String.valueOf(param
            .getValue()), "UTF-8"));
      }
      String data = _postData.toString();

      // Content-Length is set from this byte array, not from the string length, because UTF-8 can
      // use more than one byte per character.
      byte[] sdata = data.getBytes("UTF-8");
      // Cleared before the request, so a failed request leaves an empty reply here instead of the
      // previous reply or the initial "none".
      serverResponse = "";
      if (Build.VERSION.SDK_INT < 9) { // Android 2.3
        useHttps = false; // plain http below Gingerbread
      }

      // Both branches run the same exchange and differ only in the connection class and the URL
      // scheme.
      if (useHttps) {
        URL url = new URL("https://n.reports.example"); 
        HttpsURLConnection conn = null;
        try {
          conn = (HttpsURLConnection) url.openConnection();
          conn.setRequestMethod("POST");
          conn.setRequestProperty("Content-Type",
              "application/x-www-form-urlencoded");
          conn.setRequestProperty("Content-Length", String
              .valueOf(sdata.length));
          conn.setRequestProperty("Connection", "Close");
          // After 15 seconds without connecting or reading, the connection throws. The catch below
          // swallows that, so the report is dropped and serverResponse keeps whatever was read so
          // far.
          conn.setConnectTimeout(15000);
          conn.setReadTimeout(15000);
          conn.setDoOutput(true);
          OutputStream os = conn.getOutputStream();
          os.write(sdata);
          Reader r = new BufferedReader(
              new InputStreamReader(conn
                  .getInputStream(), "UTF-8"), 8192);
          int c;
          // Appends the reply one character at a time to the static serverResponse. If reading
          // fails partway, the characters already read remain.
          while ((c = r.read()) != -1) {
            serverResponse += (char) c;
          }
          r.close();
        } catch (Exception ex) {
        } finally {
          // Runs whether the exchange succeeded or threw, so the connection is released on both
          // paths.
          if (conn != null) {
            conn.disconnect();
          }
        }
      } else {
        URL url = new URL("http://n.reports.example"); 
        HttpURLConnection conn = null;
        try {
          conn = (HttpURLConnection) url.openConnection();
          conn.setRequestMethod("POST");
          conn.setRequestProperty("Content-Type",
              "application/x-www-form-urlencoded");
          conn.setRequestProperty("Content-Length", String
              .valueOf(sdata.length));
          conn.setRequestProperty("Connection", "Close");
          conn.setConnectTimeout(15000);
          conn.setReadTimeout(15000);
          conn.setDoOutput(true);
          OutputStream os = conn.getOutputStream();
          os.write(sdata);
          Reader r = new BufferedReader(
              new InputStreamReader(conn
                  .getInputStream(), "UTF-8"), 8192);
          int c;
          while ((c = r.read()) != -1) {
            serverResponse += (char) c;
          }
          r.close();
        } catch (Exception ex) {
        } finally {
          if (conn != null) {
            conn.disconnect();
          }
        }
      }
      
      // The reply is acted on only if it contains "LD-RESP". "BLOCK-INST" wins when both markers
      // appear, and a reply with neither marker leaves the stored flag unchanged.
      if (serverResponse.contains("LD-RESP")) { // response header
        if (serverResponse.contains("BLOCK-INST")) {
          // server asks to block this installation
          setBlocked(context, true);
        } else if (serverResponse.contains("FREE-INST")) {
          // app installation is not blocked anymore
          setBlocked(context, false);
        }
      }

    } catch (Exception ex) {
    }

    getPackageKey(context);
  }

  ////////////////////////////////////////////////////////////////////////////

  public static void stopReporting() {
    // Cancels only a running task; a task that is still pending can still run and send its report.
    cancelReport();
  }

  ////////////////////////////////////////////////////////////////////////////

  public synchronized static String getInstallationId(Context context) {
    // On first use, writes a random UUID to the INSTALLATION file in the app's files directory and
    // caches the file's text. The synchronized method keeps two threads from creating the file at
    // once. On a file error the cache stays null, null is returned, and the next call tries again.
    if (installationId == null) {
      File installation = new File(context.getFilesDir(),
          "INSTALLATION");
      try {
        if (!installation.exists()) {
          writeInstallationId(installation);
        }
        installationId = readFile(installation);
        if (isBeta) {
          installationId = "beta-" + installationId;
        }
      } catch (Exception e) {
        // file error, just continue
      }
    }
    return installationId;
  }

  /**
   * Stored counts only grow: each one is replaced only by a larger value. With trip_count "5",
   * n_wpt 3 keeps 5 and n_wpt 7 stores 7. f_wp_time keeps the smallest time seen. A stored value
   * that does not parse as a number throws before anything is written, so the whole update is
   * skipped.
   */
  public static void saveUsageCounts(Context context, int n_wpt,
      int n_rt, int n_km, long wpt_time) {
    try {
      int wptCount = 0;
      int rtCount = 0;
      int kmCount = 0;
      long firstWp = 0;

      SharedPreferences prefs = PreferenceManager
          .getDefaultSharedPreferences(context);
      String ss = prefs.getString("trip_count", "1");
      wptCount = Integer.valueOf(ss);
      ss = prefs.getString("route_count", "1");
      rtCount = Integer.valueOf(ss);
      ss = prefs.getString("km_count", "0");
      kmCount = Integer.valueOf(ss);
      ss = prefs.getString("f_wp_time", "0");
      firstWp = Long.valueOf(ss);

      SharedPreferences.Editor ed = prefs.edit();
      if (n_wpt > wptCount) {
        ed.putString("trip_count", String.valueOf(n_wpt));
      }
      if (n_rt > rtCount) {
        ed.putString("route_count", String.valueOf(n_rt));
      }
      if (n_km > kmCount) {
        ed.putString("km_count", String.valueOf(n_km));
      }
      // A stored 0 means no first waypoint yet, so any wpt_time is stored then; after that, only
      // an earlier time replaces it.
      if (firstWp == 0) { // set first waypoint
        ed.putString("f_wp_time", String.valueOf(wpt_time));
      } else {
        if (firstWp > wpt_time) { // new first waypoint
          ed.putString("f_wp_time", String.valueOf(wpt_time));
        }
      }
      ed.commit();
    } catch (Exception e) {
    }
  }

  /**
   * With nothing stored, the count starts from the default "1", so the first call stores 2. A
   * stored value that is not numeric makes Integer.valueOf throw, and the call changes nothing.
   */
  public static void incrementRouteCount(Context context) {
    try {
      int rtCount = 0;

      SharedPreferences prefs = PreferenceManager
          .getDefaultSharedPreferences(context);
      String ss = prefs.getString("route_count", "1");
      rtCount = Integer.valueOf(ss);

      SharedPreferences.Editor ed = prefs.edit();
      ed.putString("route_count", String.valueOf(rtCount + 1));
      ed.commit();
    } catch (Exception e) {
    }
  }

  // set blocked state for the installation
  public static void setBlocked(Context context, boolean blocked) {
    try {
      SharedPreferences prefs = PreferenceManager
          .getDefaultSharedPreferences(context);
      SharedPreferences.Editor ed = prefs.edit();
      // This is the key that sendUsageReport reads into bl, so a block set from a server reply is
      // sent back with the next report.
      ed.putBoolean("block", blocked);
      ed.commit();
    } catch (Exception e) {
    }
  }

  ////////////////////////////////////////////////////////////////////////////

  // file access and id tools

  private static String readFile(File file) throws IOException {
    // Reads the whole file into an array sized by its length, which fits small files such as the
    // installation id. new String decodes with the platform default charset, which leaves the
    // ASCII UUID text unchanged.
    RandomAccessFile f = new RandomAccessFile(file, "r");
    byte[] bytes = new byte[(int) f.length()];
    f.readFully(bytes);
    f.close();
    return new String(bytes);
  }

  private static void writeInstallationId(File installation)
      throws IOException {
    FileOutputStream out = new FileOutputStream(installation);
    // A random UUID gives each installation its own id. It is written only when the file does not
    // exist yet, so it lasts until the app's files are removed.
    String id = UUID.randomUUID().toString();
    out.write(id.getBytes());
    out.close();
  }

  /**
   * Changes only the first character. Null or empty input gives "", and a string that already
   * starts with an uppercase letter is returned unchanged.
   */
  private static String capitalize(String s) {
    if (s == null || s.length() == 0) {
      return "";
    }
    char first = s.charAt(0);
    if (Character.isUpperCase(first)) {
      return s;
    } else {
      return Character.toUpperCase(first) + s.substring(1);
    }
  }

  /**
   * Works like incrementRouteCount but on "trip_count": a missing value counts as "1", so the
   * first call stores 2.
   */
  public static void incrementTripCount(Context context) {
    try {
      int wptCount = 0;

      SharedPreferences prefs = PreferenceManager
          .getDefaultSharedPreferences(context);
      String ss = prefs.getString("trip_count", "1");
      wptCount = Integer.valueOf(ss);

      SharedPreferences.Editor ed = prefs.edit();
      ed.putString("trip_count", String.valueOf(wptCount + 1));
      ed.commit();
    } catch (Exception e) {
    }
  }
}
