/*
 * Fires on an AlarmManager broadcast and posts a notification. When the interval extra is
 * positive, it re-arms itself for alarmTime + interval with the same extras, so a chain of
 * one-shot exact alarms behaves like a repeat. Alarms are keyed by notification id through the
 * PendingIntent request code. cancel can therefore find a scheduled alarm without knowing its
 * message, because extras are not part of PendingIntent matching.
 */
package net.torbetec.toybox;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.bandainamcoent.saoubf.R;

public class LocalNotificationRepeatReceiver extends BroadcastReceiver {

    /**
     * Builds a PendingIntent with null extras only so it matches the scheduled one by request code
     * and target. It cancels both the alarm and the PendingIntent, so the next getPendingIntent
     * call creates a fresh one.
     */
    private static void
    cancel(int notificationId, Context context) {
        PendingIntent pi;
        AlarmManager am;
        pi = getPendingIntent(null, null, 0, 0, notificationId, context);
        am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
        pi.cancel();
    }

    private static PendingIntent
    getPendingIntent(String message, String soundName, long alarmTime, long interval, int notificationId, Context context) {

        Intent intent = new Intent(context.getApplicationContext(), LocalNotificationRepeatReceiver.class);
        intent.putExtra("notification_id", notificationId);
        intent.putExtra("message", message);
        intent.putExtra("soundName", soundName);
        intent.putExtra("alarmTime", alarmTime);
        intent.putExtra("interval", interval);

        // Using notificationId as the request code gives each notification its own alarm.
        // Scheduling the same id again overwrites that id's extras through FLAG_UPDATE_CURRENT.
        return PendingIntent.getBroadcast(context, notificationId, intent, Build.VERSION.SDK_INT > 30 ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static void
    showRepeat(String message, String soundName, long alarmTime, long interval, int notificationId, Context context) {
        // The next time is counted from the scheduled time, not the delivery time, so late
        // deliveries do not push later alarms back. Example: alarmTime 1000000 ms plus interval
        // 86400000 ms gives 87400000 ms.
        long nextTime = alarmTime + interval;
        PendingIntent pi = getPendingIntent(message, soundName, nextTime, interval, notificationId, context);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // setExact fires once. Repetition exists only because onReceive schedules the next alarm
        // each time it fires.
        am.setExact(AlarmManager.RTC_WAKEUP, nextTime, pi);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        int notificationId = intent.getIntExtra("notification_id", 0);
        String message = intent.getStringExtra("message");
        String soundName = intent.getStringExtra("soundName");
        long alarmTime = intent.getLongExtra("alarmTime", 0);
        long interval = intent.getLongExtra("interval", 0);

        // A missing or zero alarmTime shows nothing and ends the chain.
        if(alarmTime > 0 ) {
            Intent i = new Intent(context, OfflineDataActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            i.setAction("net.torbetec.toybox.notification-repeat");
            // Uses the same shared request-code-0 PendingIntent as the one-shot receiver, with a
            // distinct action.
            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, i, Build.VERSION.SDK_INT > 30 ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

            Resources res = context.getResources();
            Bitmap largeIcon = BitmapFactory.decodeResource(res, R.drawable.icon);

            Notification.Builder builder = new Notification.Builder(context);
            builder.setContentTitle(context.getString(com.growthbeat.R.string.app_name));
            builder.setContentText(message);
            builder.setSmallIcon(R.drawable.pw_notification);
            builder.setLargeIcon(largeIcon);
            builder.setTicker(message);
            builder.setAutoCancel(true);
            builder.setContentIntent(contentIntent);

            // show
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // An empty sound name selects all system defaults. Any other name sets none.
            if (soundName.equals("")) builder.setDefaults(Notification.DEFAULT_ALL);
            // Repeating notifications use a separate channel from one-shot ones.
            // Creating a channel that already exists changes nothing, so it is created on every post.
            if (Build.VERSION.SDK_INT >= 26) manager.createNotificationChannel(new NotificationChannel("saoal_channel_2", "Repeating game notifications", NotificationManager.IMPORTANCE_DEFAULT));
            if (Build.VERSION.SDK_INT >= 26) builder.setChannelId("saoal_channel_2");
            // Posted under the same id, so each repeat replaces the previous one. Afterwards, a
            // positive interval cancels the old alarm and schedules the next.
            manager.notify(notificationId, builder.build());

            // 通知を繰り返す場合
            if (interval > 0) {
                // 古いものを消去
                cancel(notificationId, context);
                // 新しい通知命令を設定
                showRepeat(message, soundName, alarmTime, interval, notificationId, context);
            }
        }
    }
}
