/*
 * Each intent is handled on the IntentService worker thread. It reads the type ordinal, makes sure
 * the channel exists on Android O and later, takes the text from TEXTS by that ordinal, and posts
 * the notification with the ordinal as its id. A new reminder of one type therefore replaces the
 * last one of the same type.
 */
package net.p4p.sevenmin.viewcontrollers.settings;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import net.p4p.sevenmin.R;
import net.p4p.sevenmin.viewcontrollers.SplashActivity;

/**
 * Started by the reminder alarms; posts the reminder of the "notificationType" extra (a
 * NotificationSettingsActivity.TYPE ordinal). Tapping it opens the app.
 */
public class NotificationService extends IntentService {

    private static final String CHANNEL_ID = "reminders";
    /**
     * Indexed by the type ordinal, so its order must follow the order of the TYPE constants; an
     * ordinal of 3 or more throws.
     */
    private static final int[] TEXTS = {R.string.workout_alert, R.string.weight_alert, R.string.lazy_notification};

    public NotificationService() {
        super("NotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent without the extra is treated as a workout reminder.
        int type = intent.getIntExtra("notificationType", NotificationSettingsActivity.TYPE.WORKOUT.ordinal());
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs on every reminder; creating a channel with an id that already exists keeps that
            // existing channel.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes all reminder types share one PendingIntent
        // that opens the splash screen.
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, SplashActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        manager.notify(type, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.notification3)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(TEXTS[type]))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build());
    }
}
