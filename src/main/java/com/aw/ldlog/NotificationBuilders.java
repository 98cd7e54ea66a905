package com.aw.ldlog;

import android.content.Context;

public class NotificationBuilders {
    /**
     * All notification code creates its NotificationCompat.Builder here, passing the channel id.
     */
    public static android.support.v4.app.NotificationCompat.Builder createBuilder(Context context, String channelId) {
        return new android.support.v4.app.NotificationCompat.Builder(context, channelId);
    }
}
