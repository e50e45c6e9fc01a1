package net.torbetec.toybox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** The game's notification broadcasts, the repeat alarm, and a tap into the game. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager notifications = shadowOf(manager);
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    private static Intent broadcast(int id, String message, long alarmTime, long interval) {
        return new Intent().putExtra("notification_id", id).putExtra("message", message)
                .putExtra("soundName", "").putExtra("alarmTime", alarmTime).putExtra("interval", interval);
    }

    @Test
    public void broadcastsPostOnTheirChannelsAndTheRepeatReArms() throws Exception {
        new LocalNotificationReceiver().onReceive(app, broadcast(7, "AP is full", 0, 0));
        Notification once = notifications.getNotification(7);
        assertEquals("saoal_channel_1", once.getChannelId());
        assertNotNull(manager.getNotificationChannel("saoal_channel_1"));
        assertEquals("AP is full", shadowOf(once).getContentText().toString());
        Intent tap = shadowOf(once.contentIntent).getSavedIntent();
        assertEquals(OfflineDataActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("net.torbetec.toybox.notification", tap.getAction());

        // The repeat one posts on its own channel and sets its next alarm one interval on.
        long first = 1_800_000_000_000L, interval = 86_400_000L;
        new LocalNotificationRepeatReceiver().onReceive(app, broadcast(8, "Daily login", first, interval));
        Notification repeat = notifications.getNotification(8);
        assertEquals("saoal_channel_2", repeat.getChannelId());
        assertNotNull(manager.getNotificationChannel("saoal_channel_2"));
        ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, next.getType());
        assertEquals(first + interval, next.getTriggerAtMs());
        // The alarm's broadcast, delivered, arms the one after it and replaces the old alarm.
        Intent fired = shadowOf(next.operation).getSavedIntent();
        assertEquals(first + interval, fired.getLongExtra("alarmTime", 0));
        new LocalNotificationRepeatReceiver().onReceive(app, fired);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(first + 2 * interval, alarms.getNextScheduledAlarm().getTriggerAtMs());
        // Without an alarm time nothing is shown and the chain ends.
        new LocalNotificationRepeatReceiver().onReceive(app, broadcast(9, "Nothing", 0, interval));
        assertNull(notifications.getNotification(9));
    }

    @Test
    public void aTapOpensTheDataScreenWhichStartsTheGameWithItsSource() throws Exception {
        new LocalNotificationRepeatReceiver().onReceive(app, broadcast(3, "Stamina", 1_800_000_000_000L, 0));
        Intent tap = shadowOf(notifications.getNotification(3).contentIntent).getSavedIntent();
        OfflineDataActivity screen = Robolectric.buildActivity(OfflineDataActivity.class, tap).setup().get();
        until(() -> screen.status != null && !screen.busy);
        // The player's game data, imported as on the first start (StartRunTest).
        File zip = StartRunTest.gameDataZip(app);
        DrawerTest.button(screen.getWindow().getDecorView(), "Import ZIP or all 3 parts").performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(screen).clearNextStartedActivities();
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        Intent[] started = new Intent[1];
        until(() -> (started[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(AppActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals("notification-repeat", started[0].getStringExtra("forgeLaunchSource"));
    }

    private static void until(java.util.function.BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
