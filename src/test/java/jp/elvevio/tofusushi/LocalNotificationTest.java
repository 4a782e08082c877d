/*
 * Robolectric tests of AppActivity's local notifications. These are scheduled as RTC_WAKEUP alarms
 * through AlarmManager and, when an alarm's PendingIntent is sent, posted through
 * NotificationManager under the id given. showLocalNotification takes a message, a delay in
 * seconds and an id, and the alarm fires that many seconds after the current time; scheduling an
 * id again replaces its alarm, and cancelLocalNotification removes it.
 * showLocalNotificationHourMin instead aims at the next time the given hour and minute come round.
 * Times are read from Robolectric's shadow clock, so expected values can be computed exactly.
 */
package jp.elvevio.tofusushi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import host.FakePlayStore;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    /**
     * Asserting exactly one pending alarm checks that cancelled or replaced alarms are not left
     * behind.
     */
    private ShadowAlarmManager.ScheduledAlarm onlyAlarm() {
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(1, scheduled.size());
        return scheduled.get(0);
    }

    @Test
    public void alarmsFireNotificationsByIdAndCanBeCancelledOrReplaced() throws Exception {
        AppActivity activity = Host.start(new FakePlayStore());
        long now = ShadowSystem.currentTimeMillis();

        activity.showLocalNotification("Sushi is ready", 60, 1);
        activity.showLocalNotification("Tofu is ready", 3600, 2);

        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        assertEquals(2, scheduled.size());
        // Sending each alarm's PendingIntent does what the alarm would do when it fires; the main
        // looper is then idled so that the notifications get posted.
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
            alarm.operation.send();
        }
        // Delays in seconds become milliseconds: 60 s gives now + 60_000 and 3600 s gives now +
        // 3_600_000.
        assertEquals(now + 60_000, scheduled.get(0).triggerAtTime);
        assertEquals(now + 3_600_000, scheduled.get(1).triggerAtTime);
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(2, shadowOf(notifications).size());
        // Indexed by notification id, so index 0 is unused.
        String[] messages = {null, "Sushi is ready", "Tofu is ready"};
        for (int id = 1; id <= 2; id++) {
            Notification notification = shadowOf(notifications).getNotification(id);
            assertEquals(app.getString(R.string.local_notif_title), notification.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(messages[id], notification.extras.getString(Notification.EXTRA_TEXT));
            assertEquals(R.layout.gcm_notification, notification.contentView.getLayoutId());
            assertEquals(AppActivity.class.getName(),
                    shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        }

        activity.cancelLocalNotification(1);
        // Cancelling id 1 leaves only id 2's alarm; scheduling id 2 again with 120 s replaces it,
        // so the single alarm moves to now + 120_000.
        assertEquals(now + 3_600_000, onlyAlarm().triggerAtTime);
        activity.showLocalNotification("Tofu is cold", 120, 2);
        assertEquals(now + 120_000, onlyAlarm().triggerAtTime);
    }

    @Test
    public void hourAndMinuteAtOrBeforeTheCurrentMinuteMoveToTomorrow() {
        AppActivity activity = Host.start(new FakePlayStore());
        Calendar clock = Calendar.getInstance();
        clock.setTimeInMillis(ShadowSystem.currentTimeMillis());
        Calendar at = (Calendar) clock.clone();
        // Moves the clock to 14:30:45 today, or tomorrow when that time has already passed, so the
        // offset given to advanceBy is positive.
        at.set(Calendar.HOUR_OF_DAY, 14);
        at.set(Calendar.MINUTE, 30);
        at.set(Calendar.SECOND, 45);
        if (!at.after(clock)) {
            at.add(Calendar.DATE, 1);
        }
        ShadowSystemClock.advanceBy(Duration.ofMillis(at.getTimeInMillis() - clock.getTimeInMillis()));

        // Each row holds hour, minute and days ahead: 14:31 and 15:10 are still to come today,
        // while 14:30, the current minute, and 13:45 move to tomorrow. Every call uses id 7, so
        // each one replaces the previous alarm.
        int[][] hourMinuteDays = {{14, 31, 0}, {15, 10, 0}, {14, 30, 1}, {13, 45, 1}};
        for (int[] hourMinuteDay : hourMinuteDays) {
            activity.showLocalNotificationHourMin("Lunch", 7, hourMinuteDay[0], hourMinuteDay[1]);
            Calendar expected = (Calendar) at.clone();
            expected.add(Calendar.DATE, hourMinuteDay[2]);
            expected.set(Calendar.HOUR_OF_DAY, hourMinuteDay[0]);
            expected.set(Calendar.MINUTE, hourMinuteDay[1]);
            expected.set(Calendar.SECOND, 0);
            // Seconds are zeroed but the milliseconds of the current time are kept, so at
            // 14:30:45.250 the 13:45 row expects tomorrow at 13:45:00.250.
            expected.set(Calendar.MILLISECOND, (int) (ShadowSystem.currentTimeMillis() % 1000));
            assertEquals(expected.getTimeInMillis(), onlyAlarm().triggerAtTime);
        }
    }
}
