package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;

/** The announcement channel (API 26+) that Notify posts to. */
public class NotificationChannelHelper {
    private static final String CHANNEL_NAME = "Announcements";

    public static void configureChannel(Notification.Builder builder, String channelId) {
        builder.setChannelId(channelId);
    }

    public static NotificationChannel createChannel(String channelId) {
        return new NotificationChannel(channelId, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
    }

    public static void configureChannel(NotificationChannel channel) {
        channel.setDescription(CHANNEL_NAME);
        channel.enableLights(true);
        channel.enableVibration(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    }
}
