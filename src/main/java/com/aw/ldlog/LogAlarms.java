/*
 * Schedules, detects and cancels the wake-up alarms that drive GPS logging, and posts the warning
 * and wake-up notifications around them. Two alarm chains both fire the Ralarm broadcast receiver:
 * a one-shot tracking alarm at a wall-clock start time (TRACKING_ALARM_REQUEST), and a log alarm
 * (LOG_ALARM_REQUEST) that scheduleLogAlarm arms one step at a time with its whole state packed
 * into the Intent extras. Each scheduling path also starts the Slog service through
 * startLogService, and some cancel paths stop it. Whether an alarm or warning exists is found by
 * looking up PendingIntents with FLAG_NO_CREATE, so the request-code constants tie scheduling,
 * queries and cancellation together. The private helpers pick set, setExact, setAlarmClock or
 * setExactAndAllowWhileIdle by SDK level.
 */
package com.aw.ldlog;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import com.aw.ldlogFree.R;

public class LogAlarms {

    /**
     * Derives the next interval for distance-based logging from the route's stored speed: the time
     * to travel logByDistance, floored at 60 s and otherwise capped at currGpsInterval. Because
     * the cap sits in the else branch, a value raised to 60000 is kept even when currGpsInterval
     * is lower. Example: logByDistance 500 and speed 0.005 give 500 × 200 = 100000, which stays
     * under a cap of 300000; speed 0.02 gives 25000, raised to 60000.
     */
    private static int computeGpsInterval(Context context, int route, int currGpsInterval, int logByDistance) {
        App appContext = (App) context.getApplicationContext();
        // The database is opened only for this one read and closed before any computation.
        SQLiteDatabase db = appContext.getDatabase().getReadableDatabase();
        double speed = TripDatabase.getRouteSpeed(db, route);
        if (db!=null) db.close();

        int gpsInterval;
        // Only a positive speed reaches the formula; zero or a negative speed would give an
        // infinite or negative interval, so those take the fixed 30000, which is below the 60 s
        // floor.
        if (speed > 0) {
            gpsInterval = (int) (logByDistance * (1/speed)); // milliseconds to cover logByDistance at the current speed
            if (gpsInterval < 60000) gpsInterval = 60000;
            else if (gpsInterval > currGpsInterval) gpsInterval = currGpsInterval;
        }
        else gpsInterval = 30000;  // if no speed in TripDatabase, use 30 seconds to quickly get speed record
        return gpsInterval;
    }

    /**
     * FLAG_NO_CREATE returns null instead of creating a PendingIntent, and intent matching ignores
     * extras, so this bare Ralarm intent finds the one scheduleLogAlarm built with extras. As a
     * side effect, when the alarm exists but isMainActivityShown is false, Slog is started with
     * zero times and trackingOn false.
     */
    public static boolean isLogAlarmSet(Context context) {
        Context appContext = context.getApplicationContext();
        PendingIntent pendingIntRa = PendingIntent.getBroadcast(appContext, LOG_ALARM_REQUEST, new Intent(appContext, Ralarm.class), PendingIntent.FLAG_NO_CREATE);
        boolean alarmIsActive = pendingIntRa != null;
        if (alarmIsActive == true && !isMainActivityShown(context)) {
            startLogService(context, 0, 0, false, 0, 0);
        }
        return alarmIsActive;
    }

    /**
     * Exact elapsed-realtime wake-up that may also fire while the device is in Doze; the time must
     * come from SystemClock.elapsedRealtime().
     */
    @TargetApi(23)
    private static void setExactWakeupAlarm(AlarmManager manager, long time, PendingIntent pendingIntentAm) {
        manager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, time, pendingIntentAm);
    }

    /**
     * Exact elapsed-realtime wake-up; scheduleLogAlarm uses it for API 19 to 22 and
     * scheduleBlockCheck for every level from 19. Unlike the API 23 variant it is not allowed to
     * fire during Doze.
     */
    @TargetApi(19)
    private static void setExact(AlarmManager manager, long time, PendingIntent pendingIntentAm) {
        manager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, time, pendingIntentAm);    // android 4.4
    }

    /**
     * Wall-clock variant of setExact, used for the tracking alarm, whose trigger time is based on
     * System.currentTimeMillis().
     */
    @TargetApi(19)
    private static void setExactRtc(AlarmManager manager, long time, PendingIntent pendingIntentAm) {
        manager.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntentAm);    // android 4.4
    }

    /**
     * AlarmClockInfo takes wall-clock milliseconds; pendingIntentAc is the intent the system may
     * use to show the alarm's details, while pendingIntentAm is what fires. Same body as
     * setAlarmClock; this one is used by scheduleTrackingAlarm.
     */
    @TargetApi(21)
    private static void setAlarmClockCompat(AlarmManager manager, long timeTrigNext, PendingIntent pendingIntentAm, PendingIntent pendingIntentAc) {
        manager.setAlarmClock(new AlarmManager.AlarmClockInfo(timeTrigNext, pendingIntentAc), pendingIntentAm);    // show an icon in statusbar
    }

    /**
     * Used by scheduleLogAlarm, which therefore passes a wall-clock time here instead of an
     * elapsed-realtime one.
     */
    @TargetApi(21)
    private static void setAlarmClock(AlarmManager manager, long timeTrigNext, PendingIntent pendingIntentAm, PendingIntent pendingIntentAc) {
        manager.setAlarmClock(new AlarmManager.AlarmClockInfo(timeTrigNext, pendingIntentAc), pendingIntentAm);    // show an icon in status bar
    }

    /**
     * Same lookup as isLogAlarmSet, but for the tracking alarm's request code; the side-effect
     * service start passes trackingOn true.
     */
    public static boolean isTrackingAlarmSet(Context context) {
        Context appContext = context.getApplicationContext();
        PendingIntent pendingIntRt = PendingIntent.getBroadcast(appContext, TRACKING_ALARM_REQUEST, new Intent(appContext, Ralarm.class), PendingIntent.FLAG_NO_CREATE);
        boolean alarmIsActive = pendingIntRt != null;
        if (alarmIsActive == true && !isMainActivityShown(context))
            startLogService(context, 0, 0, true, 0, 0);
        return alarmIsActive;
    }

    /**
     * True only while a PendingIntent with request code REOPEN_MAIN_REQUEST targeting Amain exists.
     */
    public static boolean isMainActivityShown(Context context) {
        Context appContext = context.getApplicationContext();
        PendingIntent pendingIntMa = PendingIntent.getActivity(appContext, REOPEN_MAIN_REQUEST, new Intent(appContext, Amain.class), PendingIntent.FLAG_NO_CREATE);
        return (pendingIntMa != null);
    }

    /**
     * showWarningNotification creates this PendingIntent and cancelWarningNotification cancels it,
     * so the result follows those two calls.
     */
    public static boolean isWarningIntentActive(Context context) {
        Context appContext = context.getApplicationContext();
        PendingIntent pendingIntWa = PendingIntent.getActivity(appContext, WARNING_REQUEST, new Intent(appContext, Amain.class), PendingIntent.FLAG_NO_CREATE);
        return (pendingIntWa != null);
    }

    /**
     * Stops Slog whether it was started with startService or startForegroundService.
     */
    public static void stopLogService (Context context) {
        Context appContext = context.getApplicationContext();
        Intent sLog = new Intent(appContext, Slog.class);
        appContext.stopService(sLog);
    }

    /**
     * Both steps are needed: cancelling the notification alone leaves the PendingIntent alive, and
     * isWarningIntentActive and sendWarningIntent would still find it.
     */
    public static void cancelWarningNotification(Context context) {
        Context appContext = context.getApplicationContext();
        NotificationManager nMan = (NotificationManager) appContext.getSystemService(appContext.NOTIFICATION_SERVICE);
        nMan.cancel(WARNING_NOTIFICATION); // remove warning notification

        PendingIntent pendingIntMa = PendingIntent.getActivity(appContext, WARNING_REQUEST, new Intent(appContext, Amain.class), PendingIntent.FLAG_NO_CREATE);
        if (pendingIntMa != null) {
            pendingIntMa.cancel();  // remove any pending warning intent
        }
    }

    /**
     * Request code for the log alarm; scheduleLogAlarm, isLogAlarmSet, cancelLogAlarm and
     * cancelLogAlarmAndService must all use it with a Ralarm intent to refer to the same
     * PendingIntent.
     */
    public static final int LOG_ALARM_REQUEST = 3428767;
    /**
     * Request code of Slog's notification intent that reopens Amain, looked up by
     * isMainActivityShown.
     */
    public static final int REOPEN_MAIN_REQUEST = 4289763;

    /**
     * Arms a one-shot Ralarm broadcast 5 s from now carrying checkBlockAlarm true. Its own request
     * code keeps it apart from the log and tracking alarms, and FLAG_CANCEL_CURRENT makes a second
     * call replace the first rather than add another.
     */
    public static void scheduleBlockCheck(Context context) { // start Ralarm with check for a blocked alarm
        Context appContext = context.getApplicationContext();
        Intent rAlarm = new Intent(appContext, Ralarm.class);
        rAlarm.putExtra("checkBlockAlarm", true);
        PendingIntent pendingIntentAm = PendingIntent.getBroadcast(appContext, BLOCK_CHECK_REQUEST, rAlarm, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) appContext.getSystemService(appContext.ALARM_SERVICE);;
        long nextCheck = SystemClock.elapsedRealtime() + 5000L;
        // From API 19 a plain set() may be deferred and batched, so setExact is used there to keep
        // the 5 s delay.
        if (Build.VERSION.SDK_INT < 19) {
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextCheck, pendingIntentAm);
        }
        else {
            setExact(am, nextCheck, pendingIntentAm);    // android 4.4
        }
    }

    /**
     * Fires the warning activity intent created by showWarningNotification. When none exists,
     * FLAG_NO_CREATE returns null, and the resulting exception is swallowed along with any
     * CanceledException, so the call then does nothing.
     */
    public static void sendWarningIntent(Context context) {
        Context appContext = context.getApplicationContext();
        PendingIntent pendingIntMm = PendingIntent.getActivity(appContext, WARNING_REQUEST, new Intent(appContext, Amain.class), PendingIntent.FLAG_NO_CREATE);
        try {
            pendingIntMm.send(); // start warning activity when in app or appWidget
        } catch (Exception e) {
        }
    }

    /**
     * On API 23 and up, turns the screen on and posts a notification that opens Amain when tapped
     * and removes itself once tapped; on older versions nothing happens.
     */
    public static void showDozeWakeUpNotification(Context context) {
        if (Build.VERSION.SDK_INT >= 23) {
            Context appContext = context.getApplicationContext();    // acquire wakelock to show notification in doze mode
            PowerManager pMan = (PowerManager) appContext.getSystemService(appContext.POWER_SERVICE);
            // SCREEN_DIM_WAKE_LOCK combined with ACQUIRE_CAUSES_WAKEUP switches the screen on; the
            // lock is held only until notify returns.
            PowerManager.WakeLock wakeLock = pMan.newWakeLock(
                    PowerManager.SCREEN_DIM_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    "LDlog:WakeUp");
            wakeLock.acquire();

            NotificationManager nMan = (NotificationManager) appContext.getSystemService(appContext.NOTIFICATION_SERVICE);
            Intent amain = new Intent(appContext, Amain.class);
            amain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            // FLAG_UPDATE_CURRENT reuses the WAKE_UP_REQUEST PendingIntent across calls, and the
            // fixed WAKE_UP_NOTIFICATION id makes repeated calls replace one notification rather
            // than stack them.
            PendingIntent pendingIntMa = PendingIntent.getActivity(appContext, WAKE_UP_REQUEST, amain, PendingIntent.FLAG_UPDATE_CURRENT);
            android.support.v4.app.NotificationCompat.Builder builder = NotificationBuilders.createBuilder(appContext, "ldlog_channel_note");
            builder.setContentIntent(pendingIntMa);
            builder.setColor(Color.parseColor("#50617A"));
            builder.setOnlyAlertOnce(true);
            builder.setAutoCancel(true);
            builder.setOngoing(false);
            builder.setContentTitle(context.getString(R.string.app_name) + " - " + context.getString(R.string.Notif_Doze_wake_up_Title));
            builder.setTicker(context.getString(R.string.app_name) + " - " + context.getString(R.string.Notif_Doze_wake_up_Ticker));
            builder.setSmallIcon(R.drawable.wake_up);
            builder.setContentText(context.getString(R.string.Notif_Doze_wake_up_Text));
            nMan.notify(WAKE_UP_NOTIFICATION, builder.build());
            wakeLock.release();
        }
    }

    /**
     * FLAG_UPDATE_CURRENT creates the PendingIntent if it is absent, so the cancels below always
     * have an object to work on; afterwards isLogAlarmSet returns false.
     */
    public static void cancelLogAlarm(Context context) { // not stopping Slog
        Context appContext = context.getApplicationContext();
        Intent rAlarm = new Intent(appContext, Ralarm.class);
        PendingIntent pendingIntentAm = PendingIntent.getBroadcast(appContext, LOG_ALARM_REQUEST, rAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) appContext.getSystemService(appContext.ALARM_SERVICE);
        am.cancel(pendingIntentAm);
        pendingIntentAm.cancel();          // cancel the PendingIntent itself
    }

    /**
     * Returns false below API 23, where Doze does not exist; the version check keeps
     * isDeviceIdleMode from being called on devices without it.
     */
    @TargetApi(23)
    public static boolean isDeviceIdleMode2(Context context) {
        if (Build.VERSION.SDK_INT >= 23) {
            Context appContext = context.getApplicationContext();
            PowerManager pMan = (PowerManager) appContext.getSystemService(appContext.POWER_SERVICE);
            return pMan.isDeviceIdleMode();
        }
        return false;
    }

    /**
     * Cancels the tracking alarm and its PendingIntent, then stops Slog. scheduleLogAlarm calls
     * this on its first run after a tracking start and starts Slog again later in the same call.
     */
    public static void cancelTrackingAlarm(Context context) {
        Context appContext = context.getApplicationContext();
        Intent rAlarm = new Intent(appContext, Ralarm.class);
        PendingIntent pendingIntRt = PendingIntent.getBroadcast(appContext, TRACKING_ALARM_REQUEST, rAlarm, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) appContext.getSystemService(appContext.ALARM_SERVICE);
        am.cancel(pendingIntRt);
        pendingIntRt.cancel();          // cancel the PendingIntent itself
        stopLogService(context);
    }

    /**
     * Request codes keep PendingIntents distinct when they target the same component: three Ralarm
     * broadcasts (log, tracking, block check) and four Amain activity intents (warning, wake-up,
     * alarm clock, reopen main). The *_NOTIFICATION values are NotificationManager ids, so each
     * kind shows one notification at a time.
     */
    public static final int BLOCK_CHECK_REQUEST = 1985264778;
    public static final int WARNING_REQUEST = 829354623;
    public static final int WAKE_UP_REQUEST = 7239991;
    public static final int TRACKING_ALARM_REQUEST = 7385679;
    public static final int WARNING_NOTIFICATION = 7518623;
    public static final int WAKE_UP_NOTIFICATION = 7295433;
    /**
     * Shared by both alarm-clock paths, so the log and tracking alarms use one Amain show intent,
     * updated in place.
     */
    public static final int ALARM_CLOCK_REQUEST = 8261907;

    /**
     * Does one step of the log alarm: updates the run's bookkeeping, packs every setting into a
     * Ralarm intent, arms it and starts Slog, returning the interval used. The bookkeeping and the
     * Slog start are skipped on the extra 10 s alarms (useAlarmFix10sec true and
     * alarmFix10secCount above 0), which only re-arm with the values passed in.
     */
    public static int scheduleLogAlarm(Context context, int alarmCount, long startTime, long lastTime, int GPSintervalDef, int GPSinterval, int GPSlogByDistance, int route,
                                        int GPStimeoutDef, int GPStimeout, int GPSaccuracyMin, int GPSskipWPdist, int GPSfixNr, int GPSminSat, int GPSminSNR, boolean GPSledON, boolean useAlarmClockFix,
                                        boolean useAlarmFix10sec, int alarmFix10secCount, boolean controlBluetoothGPSapp, int WPtimestampSource, boolean keepGPSserviceWakeLockON, int BlockedWP) {
        Context appContext = context.getApplicationContext();
        // Wall-clock time despite the name; it seeds startTime, lastTime and the alarm-clock
        // trigger, while the other alarm branches use elapsedRealtime.
        long realtimeLastScheduled = System.currentTimeMillis();
        if (useAlarmFix10sec == false || alarmFix10secCount == 0) {
            // A negative count marks the first run after a tracking start (scheduleTrackingAlarm
            // stores -1): the tracking alarm is cancelled, the count is reset so the increment
            // below makes this run number 1, and Amain is told through the ldl_bc-to-main
            // broadcast.
            if (alarmCount<0) {
                if (Build.VERSION.SDK_INT >= 23 && LogAlarms.isDeviceIdleMode2(context)) {
                    showDozeWakeUpNotification(context);
                }

                cancelTrackingAlarm(context);
                alarmCount = 0;
                Intent lLog = new Intent("ldl_bc-to-main");
                lLog.putExtra("log_alarm", "started_after_schedule");
                appContext.sendBroadcast(lLog);
            }
            alarmCount = alarmCount + 1;
            // A zero startTime, as stored by scheduleTrackingAlarm, begins a new run: old warnings
            // are cleared and the run is timed from now.
            if (startTime == 0) {
                cancelWarningNotification(context);
                startTime = realtimeLastScheduled;
            }
            // The division is on longs and truncates before Math.round, so this is the whole
            // number of intervals elapsed, each counted as GPSintervalDef plus 1 s of slack.
            // Example: 605000 ms since start with GPSintervalDef 60000 gives 605000 / 61000 = 9.
            int expectedLogTimes = Math.round((realtimeLastScheduled - startTime) / (GPSintervalDef + 1000)); // estimated number of log times since start
            int missingLogTimes; // number of logs due to previously blocked and pending alarm - as estimate
            // missingLogTimes is assigned only when the first test holds. A warning is posted only
            // when the shortfall exceeds the stored BlockedWP; otherwise BlockedWP is kept, so the
            // stored count never drops within a run. Example: expected 9, alarmCount 5, BlockedWP
            // 2 gives 4 missing, a warning, and BlockedWP 4 next time; a later shortfall of 3
            // keeps 4 with no warning.
            if (expectedLogTimes > alarmCount && (missingLogTimes = expectedLogTimes - alarmCount) > BlockedWP) {
                showWarningNotification(context, missingLogTimes, 1);
            } else {
                missingLogTimes = BlockedWP;
            }
            if (GPSlogByDistance > 0) {
                // In distance mode a single gap is also flagged: with no shortfall counted, a
                // previous alarm on record and more than the interval plus 12 s since it, one
                // missed log is reported.
                if (missingLogTimes == 0 && lastTime > 0 && realtimeLastScheduled - lastTime > GPSinterval + 12000) {
                    showWarningNotification(context, 1, 1);
                }
                // The interval is recomputed from route speed with GPSintervalDef as the cap, and
                // the timeout is derived from the new interval and GPStimeoutDef through
                // NavFormat.adjustLimit.
                GPSinterval = computeGpsInterval(context, route, GPSintervalDef, GPSlogByDistance);
                GPStimeout = NavFormat.adjustLimit(GPSinterval, GPStimeoutDef);
            } else {
                GPSinterval = GPSintervalDef;
                GPStimeout = GPStimeoutDef;
            }
            // These values carry forward only through the intent extras below.
            BlockedWP = missingLogTimes;
            lastTime = realtimeLastScheduled;
        }

        // The Ralarm intent carries the full logging state. FLAG_UPDATE_CURRENT on the shared
        // LOG_ALARM_REQUEST code replaces the extras of any existing PendingIntent, so the next
        // firing sees these values; changing a key here changes what the receiver gets.
        Intent bcIntent = new Intent(appContext, Ralarm.class);
        bcIntent.putExtra("alarmCount", alarmCount);
        bcIntent.putExtra("startTime", startTime);
        bcIntent.putExtra("lastTime", lastTime);
        bcIntent.putExtra("GPSintervalDef", GPSintervalDef);
        bcIntent.putExtra("GPSinterval", GPSinterval);
        bcIntent.putExtra("GPSlogByDistance", GPSlogByDistance);
        bcIntent.putExtra("Route", route);
        bcIntent.putExtra("GPStimeoutDef", GPStimeoutDef);
        bcIntent.putExtra("GPStimeout", GPStimeout);
        bcIntent.putExtra("GPSaccuracyMin", GPSaccuracyMin);
        bcIntent.putExtra("GPSskipWPdist", GPSskipWPdist);
        bcIntent.putExtra("GPSfixNr", GPSfixNr);
        bcIntent.putExtra("GPSminSat", GPSminSat);
        bcIntent.putExtra("GPSminSNR", GPSminSNR);
        bcIntent.putExtra("GPSledON", GPSledON);
        bcIntent.putExtra("useAlarmClockFix", useAlarmClockFix);
        bcIntent.putExtra("useAlarmFix10sec", useAlarmFix10sec);
        bcIntent.putExtra("alarmFix10secCount", alarmFix10secCount);
        bcIntent.putExtra("ControlBluetoothGPSapp", controlBluetoothGPSapp);
        bcIntent.putExtra("WPtimestampSource", WPtimestampSource);
        bcIntent.putExtra("keepGpsServiceWakeLockOn", keepGPSserviceWakeLockON);
        bcIntent.putExtra("BlockedWP", BlockedWP);
        PendingIntent pendingIntentAm = PendingIntent.getBroadcast(appContext, LOG_ALARM_REQUEST, bcIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) appContext.getSystemService(appContext.ALARM_SERVICE);
        // The default trigger is one interval ahead on the elapsed-realtime clock. With the 10 s
        // fix enabled it is 10 s instead when the interval is below 300000 or a 10 s sequence is
        // under way: GPSinterval 60000 gives 10 s, while 600000 with alarmFix10secCount 0 keeps
        // 600000.
        long realtimeNextCheck = SystemClock.elapsedRealtime() + GPSinterval;
        if (useAlarmFix10sec == true && (GPSinterval < 300000 || alarmFix10secCount > 0)) // schedule another alarm in 10 seconds for a finer fix
        {
            realtimeNextCheck = SystemClock.elapsedRealtime() + 10000L;
        }
        if (Build.VERSION.SDK_INT < 19)   // 4.3
        {
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, realtimeNextCheck, pendingIntentAm);
        } else if (Build.VERSION.SDK_INT >= 21 && useAlarmClockFix == true) {
            long realtimeNextLogTime;
            if (useAlarmFix10sec == true && (GPSinterval < 300000 || alarmFix10secCount > 0)) // schedule another alarm in 10 seconds for a finer fix
            {
                realtimeNextLogTime = realtimeLastScheduled + 10000L;
            } else {
                realtimeNextLogTime = realtimeLastScheduled + GPSinterval;
            }
            Intent trigIntent = new Intent(appContext, Amain.class);
            trigIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            // Amain intent the system can use to show the alarm clock's details; Ralarm still
            // receives the actual firing.
            PendingIntent pendingIntentAc = PendingIntent.getActivity(appContext, ALARM_CLOCK_REQUEST, trigIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            setAlarmClock(am, realtimeNextLogTime, pendingIntentAm, pendingIntentAc);
        } else if (Build.VERSION.SDK_INT < 23) // 4.4
        {
            // API 19 to 22 get a plain exact alarm; API 23 and up without the alarm-clock option
            // get the variant that also fires in Doze.
            setExact(am, realtimeNextCheck, pendingIntentAm);
        } else {
            setExactWakeupAlarm(am, realtimeNextCheck, pendingIntentAm);
        }

        // Slog is started only on main alarms, with the run start and the wall-clock time of the
        // next full-interval log, even when the alarm itself fires in 10 s.
        if (useAlarmFix10sec == false || alarmFix10secCount == 0)
        {
            startLogService(context, startTime, realtimeLastScheduled + GPSinterval, false, 0, alarmCount);
        }

        // Callers get the interval actually used, which in distance mode may differ from the
        // GPSinterval they passed.
        return GPSinterval;
    }

    /**
     * Same cancellation as cancelLogAlarm, followed by stopping Slog.
     */
    public static void cancelLogAlarmAndService(Context context) {
        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(appContext, Ralarm.class);
        PendingIntent pendingIntentAm = PendingIntent.getBroadcast(appContext, LOG_ALARM_REQUEST, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) appContext.getSystemService(appContext.ALARM_SERVICE);;
        am.cancel(pendingIntentAm);
        pendingIntentAm.cancel();          // cancel the PendingIntent itself

        stopLogService(appContext);
    }

    /**
     * Passes the times, the tracking flag and the count to Slog as extras. From API 26 a
     * background start must use startForegroundService, after which Android requires the service
     * to call startForeground within a short time.
     */
    public static void startLogService(Context context, long startTime, long nextLogTime, boolean trackingOn, int unit_datetime, int alarmCount) {
        Context appContext = context.getApplicationContext();
        Intent lLog = new Intent(appContext, Slog.class);
        lLog.putExtra("noteTime", startTime);
        lLog.putExtra("nextLogTime", nextLogTime);
        lLog.putExtra("scheduled", trackingOn);
        lLog.putExtra("unit_datetime", unit_datetime);
        lLog.putExtra("alarmCount", alarmCount);
        if (android.os.Build.VERSION.SDK_INT > 25) {
            appContext.startForegroundService(lLog);
        } else {
            appContext.startService(lLog);
        }
    }


    /**
     * Posts one of seven warning kinds as an ongoing notification that stays until
     * cancelWarningNotification removes it; any alarmType outside 1 to 7 does nothing. Type 1
     * passes missingLogTimes to Amain, the others pass a marker extra of 0, and only types 1 and 2
     * are also broadcast to the running app.
     */
    public static void showWarningNotification(Context context, int missingLogTimes, int alarmType) {
        if (alarmType >= 1 && alarmType <= 7) {
            Context appContext = context.getApplicationContext();
            NotificationManager nMan = (NotificationManager) appContext.getSystemService(appContext.NOTIFICATION_SERVICE);
            Intent amain = new Intent(appContext, Amain.class);
            if (alarmType == 1) {
                amain.putExtra("logging_blocked", missingLogTimes);
            } else if (alarmType == 2) {
                amain.putExtra("alarm_blocked", 0);
            } else if (alarmType == 3) {
                amain.putExtra("gps_blocked", 0);
            } else if (alarmType == 4) {
                amain.putExtra("gps_off", 0);
            } else if (alarmType == 5) {
                amain.putExtra("powersave_on", 0);
            } else if (alarmType == 6) {
                amain.putExtra("no_gps_permission", 0);
            } else if (alarmType == 7) {
                amain.putExtra("vfree_tracking_demo_end", 0);
            }
            amain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            // All warnings share WARNING_REQUEST and WARNING_NOTIFICATION, so a newer warning
            // replaces both the shown notification and the extras Amain receives.
            PendingIntent pendingIntentAm = PendingIntent.getActivity(appContext, WARNING_REQUEST, amain, PendingIntent.FLAG_UPDATE_CURRENT);
            android.support.v4.app.NotificationCompat.Builder builder = NotificationBuilders.createBuilder(appContext, "ldlog_channel_warn");
            builder.setContentIntent(pendingIntentAm);
            builder.setColor(Color.parseColor("#B20000"));
            builder.setWhen(System.currentTimeMillis());
            builder.setOnlyAlertOnce(true);
            builder.setAutoCancel(false);
            builder.setOngoing(true);
            int iconId = 0;
            // The icon depends on the SDK: above 10 the standard warning icon, 9 and 10 the grey
            // one, 8 and below the dark one.
            if (Build.VERSION.SDK_INT > 10) {
                iconId = R.drawable.log_service_warning;
            } else if (Build.VERSION.SDK_INT > 8) {
                iconId = R.drawable.log_service_warning_grey;
            } else {
                iconId = R.drawable.log_service_warning_dark;
            }
            builder.setSmallIcon(iconId);

            if (alarmType == 1) {
                builder.setContentTitle(context.getString(R.string.app_name) + " - " + context.getString(R.string.Notif_Warning_missed_logging_Title));
                builder.setTicker(context.getString(R.string.app_name) + " - " + context.getString(R.string.Notif_Warning_missed_logging_Ticker));
                builder.setContentText(context.getString(R.string.Notif_Warning_missed_logging_Text));
            } else if (alarmType == 2) {
                builder.setContentTitle(context.getString(R.string.app_name) + " - " + context.getString(R.string.Notif_Warning_alarm_blocked_Title));
                builder.setTicker(context.getString(R.string.app_name) + " - " + context.getString(R.string.Notif_Warning_alarm_blocked_Ticker));
                builder.setContentText(context.getString(R.string.Notif_Warning_alarm_blocked_Text));
            } else if (alarmType == 3) {
                builder.setContentTitle(context.getString(R.string.app_name) + " - " + context.getString(R.string.Notif_Warning_GPS_Blocked_Title));
                builder.setTicker(context.getString(R.string.app_name) + " - " + context.getString(R.string.Notif_Warning_GPS_Blocked_Ticker));
                builder.setContentText(context.getString(R.string.Notif_Warning_GPS_Blocked_Text));
            } else if (alarmType == 4) {
                builder.setContentTitle(context.getString(R.string.app_name) + " - " + context.getString(R.string.Notif_Warning_GPS_Off_Title));
                builder.setTicker(context.getString(R.string.app_name) + " - " + context.getString(R.string.Notif_Warning_GPS_Off_Ticker));
                builder.setContentText(context.getString(R.string.Notif_Warning_GPS_Off_Text));
            } else if (alarmType == 5) {
                builder.setContentTitle(context.getString(R.string.app_name) + " - " + context.getString(R.string.Notif_Warning_PowerSaver_Title));
                builder.setTicker(context.getString(R.string.app_name) + " - " + context.getString(R.string.Notif_Warning_PowerSaver_Ticker));
                builder.setContentText(context.getString(R.string.Notif_Warning_PowerSaver_Text));
            } else if (alarmType == 6) {
                builder.setContentTitle(context.getString(R.string.app_name) + " - " + context.getString(R.string.Notif_Warning_NoGPSpermission_Title));
                builder.setTicker(context.getString(R.string.app_name) + " - " + context.getString(R.string.Notif_Warning_NoGPSpermission_Ticker));
                builder.setContentText(context.getString(R.string.Notif_Warning_NoGPSpermission_Text));
            } else if (alarmType == 7) {
                builder.setContentTitle(context.getString(R.string.app_name) + " - " + context.getString(R.string.Notif_Warning_vFreeTrackingDemoEnd_Title));
                builder.setTicker(context.getString(R.string.app_name) + " - " + context.getString(R.string.Notif_Warning_vFreeTrackingDemoEnd_Ticker));
                builder.setContentText(context.getString(R.string.Notif_Warning_vFreeTrackingDemoEnd_Text));
            }
            nMan.notify(WARNING_NOTIFICATION, builder.build());
            // The broadcast goes out on the ldl_bc-to-main action with a log_alarm string; type 1
            // also adds the missed count.
            if (alarmType < 3) { // not when GPS is blocked/off/powersaver or no GPS permission
                Intent appIntent = new Intent("ldl_bc-to-main");
                if (alarmType == 1) {
                    appIntent.putExtra("log_alarm", "warn_missing_log_times");
                    appIntent.putExtra("missed_log_times", missingLogTimes);
                } else if (alarmType == 2) {
                    appIntent.putExtra("log_alarm", "warn_no_alarm");
                }
                appContext.sendBroadcast(appIntent);
            } // end alarmType
        } // end alarmType
    }

    /**
     * Arms the one-shot tracking alarm at wall-clock time trigTimePi and starts Slog in tracking
     * mode. alarmCount -1 and startTime 0 are the values scheduleLogAlarm treats as a fresh run,
     * and BlockedWP starts at 0. Unlike the log alarm it adds trackingOn, GPSskipTPdist and
     * tpInterval and omits lastTime and alarmFix10secCount. Always returns true.
     */
    public static boolean scheduleTrackingAlarm(Context context, long trigTimePi, int unit_datetime, int GPSintervalDef, int GPSinterval, int GPSlogByDistance, int route, int GPStimeoutDef, int GPStimeout, int GPSaccuracyMin, int GPSskipWPdist, int GPSfixNr, int GPSminSat, int GPSminSNR, boolean GPSledON, boolean useAlarmClockFix,
                                                boolean useAlarmFix10sec, boolean controlBluetoothGPSapp, int WPtimestampSource, boolean keepGPSserviceWakeLockON, boolean trackingONorNot, int GPSskipTPdist, int GPStpInterval) {
        Context appContext = context.getApplicationContext();
        Intent tAlarm = new Intent(appContext, Ralarm.class);
        tAlarm.putExtra("alarmCount", -1);
        tAlarm.putExtra("startTime", 0L);
        tAlarm.putExtra("GPSintervalDef", GPSintervalDef);
        tAlarm.putExtra("GPSinterval", GPSinterval);
        tAlarm.putExtra("GPSlogByDistance", GPSlogByDistance);
        tAlarm.putExtra("Route", route);
        tAlarm.putExtra("GPStimeoutDef", GPStimeoutDef);
        tAlarm.putExtra("GPStimeout", GPStimeout);
        tAlarm.putExtra("GPSaccuracyMin", GPSaccuracyMin);
        tAlarm.putExtra("GPSskipWPdist", GPSskipWPdist);
        tAlarm.putExtra("GPSfixNr", GPSfixNr);
        tAlarm.putExtra("GPSminSat", GPSminSat);
        tAlarm.putExtra("GPSminSNR", GPSminSNR);
        tAlarm.putExtra("GPSledON", GPSledON);
        tAlarm.putExtra("useAlarmClockFix", useAlarmClockFix);
        tAlarm.putExtra("useAlarmFix10sec", useAlarmFix10sec);
        tAlarm.putExtra("ControlBluetoothGPSapp", controlBluetoothGPSapp);
        tAlarm.putExtra("WPtimestampSource", WPtimestampSource);
        tAlarm.putExtra("keepGpsServiceWakeLockOn", keepGPSserviceWakeLockON);
        tAlarm.putExtra("BlockedWP", 0);
        tAlarm.putExtra("trackingOn", trackingONorNot);
        tAlarm.putExtra("GPSskipTPdist", GPSskipTPdist);
        tAlarm.putExtra("tpInterval", GPStpInterval);
        // FLAG_CANCEL_CURRENT invalidates any earlier tracking PendingIntent before the new one is
        // made, so the old one cannot fire with stale extras.
        PendingIntent pendingIntentAm = PendingIntent.getBroadcast(appContext, TRACKING_ALARM_REQUEST, tAlarm, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager am = (AlarmManager) appContext.getSystemService(appContext.ALARM_SERVICE);
        // Same SDK ladder as scheduleLogAlarm, but on the RTC clock, since trigTimePi is
        // wall-clock time.
        if (Build.VERSION.SDK_INT < 19)   // 4.3
        {
            am.set(AlarmManager.RTC_WAKEUP, trigTimePi, pendingIntentAm);
        }
        else if (Build.VERSION.SDK_INT >= 21 && useAlarmClockFix == true)
        {
            Intent trigIntent = new Intent(appContext, Amain.class);
            trigIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent trigIntentMain = PendingIntent.getActivity(appContext, ALARM_CLOCK_REQUEST, trigIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            setAlarmClockCompat(am, trigTimePi, pendingIntentAm, trigIntentMain);
        }
        else if (Build.VERSION.SDK_INT < 23) // 4.4
        {
            setExactRtc(am, trigTimePi, pendingIntentAm);
        }
        else
        {
            setExactIdleAlarm(am, trigTimePi, pendingIntentAm);
        }
        // Slog gets the trigger time as its next log time, tracking on and unit_datetime, with
        // start time and alarm count both 0.
        startLogService(context, 0, trigTimePi, true, unit_datetime, 0);
        return(true);
    }

    /**
     * RTC counterpart of setExactWakeupAlarm that also fires in Doze, for API 23 and up.
     */
    @TargetApi(23)
    private static void setExactIdleAlarm(AlarmManager manager, long time, PendingIntent pendingIntentAm) {
        manager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pendingIntentAm);
    }
}
