/*
 * Notification helpers: a foreground check, a short vibration, a short beep, and posting a
 * notification whose tap starts an intent parsed from a URI string.
 */
package com.zalrevio.core.utils;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import java.net.URISyntaxException;

public class NotificationController {

    /**
     * Used both to create the channel and to build each notification. On Android O and later the
     * channel is created on every send, and creating one with an existing id does not add a
     * second.
     */
    private static final String CHANNEL_ID = "push";

    /**
     * True while the app's process is the one in front of the user.
     */
    public static boolean isForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // With no process list, the app is treated as not in front.
        if (manager == null || manager.getRunningAppProcesses() == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
            // Only the process named exactly like the package counts; the app's other processes
            // are passed over.
            if (info.processName.equals(context.getPackageName())) {
                return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    public static void playVibrator(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(300);
        }
    }

    /**
     * A short beep on the notification stream.
     */
    public static void playSystemVoice(Context context) {
        // A 200 ms beep at full tone volume.
        new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME)
                .startTone(ToneGenerator.TONE_PROP_BEEP, 200);
    }

    /**
     * Posts a notification whose tap starts the intent that intentUri describes, in Intent.toUri's
     * form: the data, then "#Intent;" with the launch flags and extras.
     */
    public static void send(Context context, String intentUri, int id, String ticker, String title, String content)
            throws URISyntaxException {
        // Flags 0 parse the string as a plain intent URI; malformed text throws URISyntaxException
        // to the caller.
        Intent intent = Intent.parseUri(intentUri, 0);
        // FLAG_IMMUTABLE is added from API 23, where it exists. FLAG_UPDATE_CURRENT replaces the
        // extras of an earlier pending intent with the same id.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        // id is both the request code and the notification id. For example, two sends with id 7
        // leave one notification, and its tap opens the second intent.
        PendingIntent tap = PendingIntent.getActivity(context, id, intent, flags);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "推送", NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.stat_notify_chat)
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(tap)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_ALL);
        manager.notify(id, builder.build());
    }
}
