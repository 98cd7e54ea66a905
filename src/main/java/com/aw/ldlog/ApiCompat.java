/*
 * Wraps Android calls that differ by API level. Each helper checks Build.VERSION.SDK_INT and then
 * calls the newer method, falls back to the older one, or does nothing. The widget helpers return
 * the object they receive, so calls can be chained. createNotificationChannels acts only on API 26
 * and later, and creates each of its three channels only when the manager holds no channel with
 * that id, so repeated calls leave existing channels untouched.
 */
package com.aw.ldlog;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.DatePicker;
import android.widget.TabHost;

import com.aw.ldlogFree.R;

public final class ApiCompat {

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static TabHost hideTabDividers(TabHost tabHost) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Passing 0 sets no divider flags, so no dividers are drawn between tabs; below API 11
            // the tab host is returned unchanged.
            tabHost.getTabWidget().setShowDividers(0);
        }
        return tabHost;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @SuppressWarnings("deprecation")
    public static Drawable getDrawableCompat(Context ctx, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return ctx.getDrawable(id);
        }
        // Before API 21 the untheme'd Resources.getDrawable is the only option; both branches
        // resolve the same resource id.
        return ctx.getResources().getDrawable(id);
    }

    /**
     * Below API 11 the picker comes back unconfigured. The minimum date is one minute before the
     * call, so today stays selectable while earlier days are blocked.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static DatePicker configureDatePicker(DatePicker picker) {

        // API 11 and upwards:
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            // hide the calendar view
            picker.setCalendarViewShown(false);

            // Prevent user from selecting a day in the past
            picker.setMinDate(System.currentTimeMillis() - 60000);
        }
        return picker;
    }

    @TargetApi(Build.VERSION_CODES.M)
    @SuppressWarnings("deprecation")
    public static int getColorCompat(Context context, int id) {
        final int version = Build.VERSION.SDK_INT;
        // 23 is the level M named in the annotation; from there the themed Context.getColor is
        // used, and older devices fall back to Resources.getColor.
        if (version >= 23) {
            return context.getColor(id);
        }
        return context.getResources().getColor(id);
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static void createNotificationChannels(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan;
            String chanId;
            String chanName;
            String chanDesc;
            NotificationManager nm =
                    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

            // Note Channel
            chanId = "ldlog_channel_note";
            if (nm.getNotificationChannel(chanId) == null) {          // may not create twice an
                // existent channel
                chanName = ctx.getString(R.string.NotifChannelNoteName);
                chanDesc = ctx.getString(R.string.NotifChannelNoteDesc);
                // IMPORTANCE_LOW posts these notifications without sound.
                chan = new NotificationChannel(chanId, chanName, NotificationManager.IMPORTANCE_LOW);
                chan.setDescription(chanDesc);
                nm.createNotificationChannel(chan);
            }

            // GPS Channel
            chanId = "ldlog_channel_gps";
            if (nm.getNotificationChannel(chanId) == null) {          // may not create twice an
                // existent channel
                chanName = ctx.getString(R.string.NotifChannelGpsName);
                chanDesc = ctx.getString(R.string.NotifChannelGpsDesc);
                chan = new NotificationChannel(chanId, chanName, NotificationManager.IMPORTANCE_LOW);
                chan.setDescription(chanDesc);
                nm.createNotificationChannel(chan);
            }

            // Alert Channel
            chanId = "ldlog_channel_warn";
            if (nm.getNotificationChannel(chanId) == null) {          // may not create twice an
                // existent channel
                chanName = ctx.getString(R.string.NotifChannelWarnName);
                chanDesc = ctx.getString(R.string.NotifChannelWarnDesc);
                // This warning channel alone uses IMPORTANCE_HIGH, so its notifications can make
                // sound and appear as heads-up.
                chan = new NotificationChannel(chanId, chanName, NotificationManager.IMPORTANCE_HIGH);
                chan.setDescription(chanDesc);
                nm.createNotificationChannel(chan);
            }
        }
    }
}
