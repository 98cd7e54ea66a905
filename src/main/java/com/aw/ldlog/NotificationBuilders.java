package com.aw.ldlog;

import android.content.Context;

public class NotificationBuilders {
    /**
     * All notification code creates its b_2.c here, passing the channel id.
     */
    public static android.support.v4.app.b_2.c createBuilder(Context context, String channelId) {
        return new android.support.v4.app.b_2.c(context, channelId);
    }
}
