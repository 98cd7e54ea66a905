/*
 * Each test starts from fine-location permission granted, trip t1 with route 1, and the shadow GPS
 * provider switched on. The Sgps tests start the service with an intent, feed it fixes through the
 * shadow LocationManager, and read the stored rows back with raw SQL on wpts_1, routes and trip.
 * The other tests call Ralarm, LogAlarms, Slog and ScheckBlockAlarm directly, then check the
 * shadow alarm manager, the services that were started and the posted notifications.
 */
package com.aw.ldlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.aw.ldlogFree.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;

/** Logging a trip: the GPS service Sgps, the log service Slog, LogAlarms, Ralarm and ScheckBlockAlarm. */
@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

	private Application app;
	private LocationManager lm;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The permission must be granted before Sgps asks for location updates.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		SQLiteDatabase db = db();
		TripDatabase.createTrip(db, "t1", "Trip", "desc");
		TripDatabase.createRoute(db, "Route", "desc");
		lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// GPS starts enabled; the missed-waypoint test switches it off before starting the
		// service.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	private SQLiteDatabase db() {
		return ((App) app).getDatabase().getWritableDatabase();
	}

	private void fix(double lat, double lng, float acc) {
		fix(lat, lng, acc, System.currentTimeMillis());
	}

	/**
	 * After each location the main looper is advanced 6 s, so the service's posted handlers and
	 * timeouts run before the next fix arrives.
	 */
	private void fix(double lat, double lng, float acc, long time) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(acc);
		l.setTime(time);
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(l);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
	}

	/**
	 * The caller's extras go in first, so the start mode, route 1, 50 m minimum accuracy and 60 s
	 * timeout set after them always win.
	 */
	private Sgps startGps(String startMode, Intent extras) {
		Intent i = new Intent(app, Sgps.class).putExtras(extras).putExtra("startMode", startMode).putExtra("Route", 1)
				.putExtra("GPSaccuracyMin", 50).putExtra("GPStimeout", 60000);
		return Robolectric.buildService(Sgps.class, i).create().startCommand(0, 1).get();
	}

	/**
	 * row[0] holds the number of rows and the rest the columns of the first row; with no rows the
	 * columns stay null.
	 */
	private String[] query(String sql) {
		Cursor c = db().rawQuery(sql, null);
		String[] row = new String[c.getColumnCount() + 1];
		row[0] = String.valueOf(c.getCount());
		if (c.moveToFirst()) for (int i = 0; i < c.getColumnCount(); i++) row[i + 1] = c.getString(i);
		c.close();
		return row;
	}

	/**
	 * Returns null when no warning has been posted, which the block-alarm test relies on.
	 */
	private Notification warning() {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(LogAlarms.WARNING_NOTIFICATION);
	}

	private static String title(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
	}

	@Test
	public void singleWaypointStoresTheFirstAccurateFixAndUpdatesTheRoute() {
		Sgps service = startGps("singleWP", new Intent());
		assertTrue(shadowOf(service).getLastForegroundNotification() != null);
		fix(54.5, 10.5, 80);   // worse than GPSaccuracyMin 50: not stored
		fix(54.1, 10.2, 8);
		fix(54.3, 10.4, 8);    // service has stopped after the waypoint
		// In a route table, waypoints are the rows with time > 0 and trackpoints the rows with
		// time = 0.
		String[] wp = query("SELECT lat FROM wpts_1 WHERE time > 0");
		assertEquals("1", wp[0]);
		assertEquals(54.1, Double.parseDouble(wp[1]), 1e-6);
		// The route row takes its count and its start and last coordinates from the one stored
		// fix.
		String[] route = query("SELECT wp_count, start_wp_lat, last_wp_lng FROM routes WHERE id=1");
		assertEquals("1", route[1]);
		assertEquals(54.1, Double.parseDouble(route[2]), 1e-6);
		assertEquals(10.2, Double.parseDouble(route[3]), 1e-6);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void logAlarmWithGpsOffCountsAMissedWaypointOnTheRoute() {
		// With GPS off, the logAlarm mode records a miss rather than a waypoint: the trip's
		// update_status and the route's missed count change.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		startGps("logAlarm", new Intent());
		assertEquals("missed_gps_off", query("SELECT update_status FROM trip WHERE id=1")[1]);
		assertEquals("1", query("SELECT wp_count_missed FROM routes WHERE id=1")[1]);
	}

	@Test
	public void logAlarmWithTrackingStoresWaypointAndTrackpoints() {
		startGps("logAlarm", new Intent().putExtra("startedFromSchedule", true).putExtra("trackingOn", true)
				.putExtra("GPSskipTPdist", 30).putExtra("tpInterval", 5000).putExtra("WPtimestampSource", 1));
		fix(54.1, 10.2, 8, System.currentTimeMillis() - 60000);   // waypoint stamped with the fix time
		// 0.001° of latitude is about 111 m, beyond the 30 m skip distance, so the fix is stored
		// as a trackpoint.
		fix(54.101, 10.2, 8);                                     // trackpoint, 111 m on
		assertEquals("1", query("SELECT id FROM wpts_1 WHERE time > 0")[0]);
		String[] tp = query("SELECT lat FROM wpts_1 WHERE time = 0");
		assertEquals("1", tp[0]);
		assertEquals(54.101, Double.parseDouble(tp[1]), 1e-6);
	}

	@Test
	public void trackDistanceCountsPointsThatMoveInOneCoordinateOnly() throws Exception {
		// A 1 ms trackpoint interval together with the 5 ms sleeps below lets every fix pass the
		// time check, so only the distance rules decide.
		Sgps service = startGps("logAlarm", new Intent().putExtra("startedFromSchedule", true).putExtra("trackingOn", true)
				.putExtra("GPSskipTPdist", 10).putExtra("tpInterval", 1).putExtra("WPtimestampSource", 1));
		fix(54.1, 10.2, 8, System.currentTimeMillis() - 60000);   // waypoint
		// trackpoints a few ms apart, as Sgps times them by the wall clock: 11 m north (under the
		// 25 m jitter floor), then 100 m further north, 65 m east and 13 m east
		double[][] track = {{54.1001, 10.2}, {54.101, 10.2}, {54.101, 10.201}, {54.101, 10.2012}};
		for (double[] p : track) {
			Thread.sleep(5);
			fix(p[0], p[1], 8);
		}
		service.onDestroy();      // the last trackpoint becomes the route's last waypoint
		// The 11 m step is left out, so the first leg runs straight from the waypoint to 54.101.
		// The legs are about 0.111 + 0.065 + 0.013 km, and the 0.001 km tolerance is 1 m.
		double expected = NavFormat.distanceKm(54.1, 10.2, 54.101, 10.2) + NavFormat.distanceKm(54.101, 10.2, 54.101, 10.201)
				+ NavFormat.distanceKm(54.101, 10.201, 54.101, 10.2012);
		assertEquals(expected, Double.parseDouble(query("SELECT dist FROM routes WHERE id=1")[1]), 0.001);
	}

	@Test
	public void trackingLimitSwitchesTrackingOffWithWarning() {
		SQLiteDatabase db = db();
		ContentValues tp = new ContentValues();
		tp.put("lat", "54.0");
		// 500 trackpoint rows fill the table before the service starts; they carry no time, so
		// they count under time = 0.
		for (int i = 0; i < 500; i++) db.insert("wpts_1", null, tp);
		Sgps service = startGps("TrackingOn", new Intent());
		fix(54.1, 10.2, 8);
		// The count staying at 500 shows the new fix was not stored once the limit was reached.
		assertEquals("500", query("SELECT id FROM wpts_1 WHERE time = 0")[0]);
		assertEquals(app.getString(R.string.app_name) + " - " + app.getString(R.string.Notif_Warning_vFreeTrackingDemoEnd_Title), title(warning()));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void ralarmRearmsTheLogAlarmAndStartsGps() {
		// The alarm carries count 3 and route 2; the re-armed alarm must carry 4, and the started
		// Sgps must get route 2.
		Intent alarm = new Intent(app, Ralarm.class).putExtra("alarmCount", 3).putExtra("startTime", System.currentTimeMillis())
				.putExtra("GPSintervalDef", 120000).putExtra("GPSinterval", 120000).putExtra("Route", 2);
		new Ralarm().onReceive(app, alarm);
		ShadowAlarmManager.ScheduledAlarm next = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(4, shadowOf(next.operation).getSavedIntent().getIntExtra("alarmCount", 0));
		Intent gps = shadowOf(app).getNextStartedService();
		// Ralarm may start Slog before Sgps, so a Slog intent is skipped to reach the Sgps one.
		if (gps.getComponent().getClassName().equals(Slog.class.getName())) gps = shadowOf(app).getNextStartedService();
		assertEquals(Sgps.class.getName(), gps.getComponent().getClassName());
		assertEquals("logAlarm", gps.getStringExtra("startMode"));
		assertEquals(2, gps.getIntExtra("Route", 0));
	}

	@Test
	public void scheduleLogAlarmSetsTheAlarmOneIntervalAhead() {
		// Read before the call; the Robolectric clock does not move without idling, so the trigger
		// equals now + 300000 exactly.
		long now = SystemClock.elapsedRealtime();
		int used = LogAlarms.scheduleLogAlarm(app, 0, 0L, 0L, 300000, 300000, 0, 1, 60000, 60000, 50, 100, 0, 0, 0,
				false, false, false, 0, false, 0, false, 0);
		assertEquals(300000, used);
		ShadowAlarmManager.ScheduledAlarm next = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, next.getType());
		assertEquals(now + 300000, next.getTriggerAtMs());
		assertTrue(LogAlarms.isLogAlarmSet(app));
	}

	@Test
	public void slogShowsLoggingNotificationWithNextLogTime() {
		long next = System.currentTimeMillis() + 60000;
		Intent i = new Intent(app, Slog.class).putExtra("nextLogTime", next).putExtra("alarmCount", 5);
		Slog service = Robolectric.buildService(Slog.class, i).create().startCommand(0, 1).get();
		Notification n = shadowOf(service).getLastForegroundNotification();
		// The notification text is "#<alarmCount>, " followed by the logging text and the time of
		// the next log.
		assertEquals("#5, " + app.getString(R.string.Notif_logging_Text) + " " + NavFormat.formatTimeOfDay(next, true),
				n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(app.getString(R.string.MB_Stop_Logging), n.actions[0].title.toString());
	}

	@Test
	public void scheduledStartArmsTrackingAlarmAndShowsScheduleNotification() {
		long start = System.currentTimeMillis() + 3600000;
		// Start is one hour ahead; the alarm fires at that wall-clock time and its intent carries
		// alarmCount -1.
		assertTrue(LogAlarms.scheduleTrackingAlarm(app, start, 0, 300000, 300000, 0, 1, 60000, 60000, 50, 100, 0, 0, 0,
				false, false, false, false, 0, false, true, 30, 5000));
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(start, alarm.getTriggerAtMs());
		assertEquals(-1, shadowOf(alarm.operation).getSavedIntent().getIntExtra("alarmCount", 0));
		// scheduleTrackingAlarm starts Slog; building Slog from that same intent shows the
		// schedule notification and its stop action.
		Intent slog = shadowOf(app).getNextStartedService();
		Slog service = Robolectric.buildService(Slog.class, slog).create().startCommand(0, 1).get();
		Notification n = shadowOf(service).getLastForegroundNotification();
		assertEquals(app.getString(R.string.app_name) + " - " + app.getString(R.string.Notif_log_schedule_Title), title(n));
		assertEquals(app.getString(R.string.MB_Stop_Log_Schedule), n.actions[0].title.toString());
	}

	@Test
	public void checkBlockAlarmWarnsOnlyWithoutPing() {
		// First case: the service runs when Ralarm's check arrives, stops itself, and no warning
		// follows 11 s later. Second case: the service is created with no check, and the
		// alarm-blocked warning with a content intent appears after 11 s.
		ServiceController<ScheckBlockAlarm> pinged = Robolectric.buildService(ScheckBlockAlarm.class).create();
		new Ralarm().onReceive(app, new Intent(app, Ralarm.class).putExtra("checkBlockAlarm", true));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(shadowOf(pinged.get()).isStoppedBySelf());
		pinged.destroy();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertNull(warning());

		Robolectric.buildService(ScheckBlockAlarm.class).create();
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		Notification n = warning();
		assertEquals(app.getString(R.string.app_name) + " - " + app.getString(R.string.Notif_Warning_alarm_blocked_Title), title(n));
		assertFalse(n.contentIntent == null);
	}
}
