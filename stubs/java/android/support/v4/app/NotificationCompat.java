// Stand-in for the Android support library's NotificationCompat: a Builder over the framework's.
package android.support.v4.app;

import android.app.Notification;
import android.content.Context;
import android.os.Build;

public class NotificationCompat {
    public static class Builder extends Notification.Builder {
        public Builder(Context context, String channelId) {
            super(context);
            if (Build.VERSION.SDK_INT >= 26) {
                setChannelId(channelId);
            }
        }
    }
}
