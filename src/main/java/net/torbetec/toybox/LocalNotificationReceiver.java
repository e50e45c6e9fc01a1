/*
 * Posts one notification built from the intent extras "notification_id", "message" and
 * "soundName". Tapping it brings OfflineDataActivity to the front and auto-cancels the
 * notification. Posting again with the same id replaces the earlier notification.
 */
package net.torbetec.toybox;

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

public class LocalNotificationReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    // Defaults to 0 when the extra is absent, so all such notifications share one slot and replace
    // each other.
    int notificationId = intent.getIntExtra("notification_id", 0);
    String message = intent.getStringExtra("message");
    String soundName = intent.getStringExtra("soundName");

    Intent i = new Intent(context, OfflineDataActivity.class);
    i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    i.setAction("net.torbetec.toybox.notification");
    // FLAG_IMMUTABLE is added above API 30, because API 31 requires a PendingIntent to declare
    // mutability. Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
    // content PendingIntent.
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

    // An empty sound name selects the system default sound, vibration and lights. Any other name
    // leaves the defaults unset.
    if(soundName.equals("")) builder.setDefaults(Notification.DEFAULT_ALL);

    // From API 26 a notification must name a channel that exists, or it is not shown.
    // Creating a channel that already exists changes nothing, so it is created on every post.
    if (Build.VERSION.SDK_INT >= 26) ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel("saoal_channel_1", "Game notifications", NotificationManager.IMPORTANCE_DEFAULT));
    // Must match the channel id created just above.
    if (Build.VERSION.SDK_INT >= 26)  builder.setChannelId("saoal_channel_1");
    ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(notificationId, builder.build());
  }
}
