/*
 * Exercises the plug-in's Notification statics under Robolectric, using the activity from
 * UnityExample.startGame(). Each test schedules through the static calls, then reads the shadow
 * AlarmManager's scheduled alarms and the intents saved in their PendingIntents, firing them by
 * hand where a path goes on. The lock path runs from alarm to LockService to a screen-off
 * broadcast reaching PhoneStateBroadcastReceiver, which adds an RTC_WAKEUP alarm and the next
 * chain alarm. The helpers below drive those steps one at a time, and newProcess resets the static
 * state of the three classes before every test.
 */
package com.fenrenex.localnotify;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of the plug-in, with Unity's part played by UnityExample.startGame().
 */
@RunWith(RobolectricTestRunner.class)
public class LocalNotifyTest {

    /**
     * Rebuilt by newProcess before each test; the tests read these managers to see what the
     * plug-in scheduled and posted.
     */
    private Activity activity;
    private AlarmManager alarmManager;
    private NotificationManager notificationManager;

    @Before
    public void newProcess() throws Exception {
        // startGame also registers the launcher activity that
        // alarmPostsNotificationThatOpensTheGame expects as the contentIntent target.
        activity = UnityExample.startGame();
        alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        // Statics live as long as the process; each test starts as a new one.
        Notification.staticId = 0;
        // With a lock delay of zero, a screen-off can notify at once unless a test sets its own
        // delay. With an empty message list, the label comes from the scheduling call, as
        // screenOffNotifiesOnlyOnceTheDelayHasPassed expects.
        Notification.maxLockNotificationChain = 5;
        PhoneStateBroadcastReceiver.lockMessDelay = 0;
        PhoneStateBroadcastReceiver.prevData = null;
        PhoneStateBroadcastReceiver.messages = new ArrayList<>();
        // These two LockService statics are private, so reflection is needed to clear them;
        // set(null, null) writes a static field. Without this, a service or receiver from an
        // earlier test could carry over.
        for (String name : new String[]{"instance", "lastReciver"}) {
            Field field = LockService.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * Keeps only alarms of the given type, so the tests can separate notification alarms
     * (RTC_WAKEUP) from lock chain alarms (ELAPSED_REALTIME).
     */
    private List<Intent> alarmIntents(int type) {
        List<Intent> intents = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms())
            if (alarm.getType() == type)
                intents.add(shadowOf(alarm.operation).getSavedIntent());
        return intents;
    }

    private ScheduledAlarm onlyAlarm() {
        // Fails the test unless exactly one alarm is scheduled, which also proves that earlier
        // alarms were replaced or cancelled.
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
        return shadowOf(alarmManager).getScheduledAlarms().get(0);
    }

    /** Fires the lock chain's alarm and runs LockService from the intent it started. */
    private ServiceController<LockService> startLockService() throws Exception {
        // Sending a service PendingIntent only records the start; Robolectric does not run the
        // service, so it is built by hand below.
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms())
            if (alarm.getType() == AlarmManager.ELAPSED_REALTIME)
                alarm.operation.send();
        // getNextStartedService removes the oldest recorded start, so each call uses up one start,
        // and it is null if no alarm started anything.
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        // create() runs before startCommand with flags 0 and startId 1, the order the system uses
        // for a first start.
        return Robolectric.buildService(LockService.class, started).create().startCommand(0, 1);
    }

    private List<BroadcastReceiver> screenOffReceivers() {
        return shadowOf(activity.getApplication()).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF));
    }

    private void screenOff() {
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The broadcast is only queued; idling the main looper runs the registered receivers
        // before the test checks the alarms.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scheduleSetsWakeupAlarmToAlarmReceiver() {
        long before = System.currentTimeMillis();
        // No id is given, so the first automatic id, 11, is expected.
        Notification.SheduleNotification("Energy", "Energy is full", "Come back", 60000);

        ScheduledAlarm alarm = onlyAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The trigger time is read inside the call, so it can only lie between before+60000 and
        // now+60000.
        assertTrue(alarm.getTriggerAtMs() >= before + 60000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60000);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), intent.getComponent().getClassName());
        assertEquals("Energy", intent.getStringExtra("name"));
        assertEquals("Energy is full", intent.getStringExtra("title"));
        assertEquals("Come back", intent.getStringExtra("label"));
        assertEquals(11, intent.getIntExtra("intentID", 0));
    }

    @Test
    public void idsRunFromElevenForcedIdIsKeptAndSameIdReplaces() {
        Notification.SheduleNotification("a", "t", "l", 1000);
        Notification.SheduleNotification("b", "t", "l", 1000);
        Notification.SheduleNotification("c", "t", "l", 1000, 30);
        // Forcing id 12 reuses b's id, so d replaces b's alarm. Sorted, the result is 11a, 12d,
        // 30c.
        Notification.SheduleNotification("d", "t", "l", 1000, 12);

        List<String> alarms = new ArrayList<>();
        for (Intent intent : alarmIntents(AlarmManager.RTC_WAKEUP))
            alarms.add(intent.getIntExtra("intentID", 0) + intent.getStringExtra("name"));
        alarms.sort(null);
        assertEquals("[11a, 12d, 30c]", alarms.toString());
    }

    @Test
    public void alarmPostsNotificationThatOpensTheGame() {
        Notification.SheduleNotification("first", "t", "l", 0);
        // The first call takes id 11 and this one takes 12. The test expects only id 12 to remain
        // posted after both alarms fire.
        Notification.SheduleNotification("Energy", "Energy is full", "Come back", 1000);
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            shadowOf(alarmManager).fireAlarm(alarm);
            shadowOf(Looper.getMainLooper()).idle();
        }

        StatusBarNotification[] posted = notificationManager.getActiveNotifications();
        assertEquals(1, posted.length);
        assertEquals(12, posted[0].getId());
        android.app.Notification n = posted[0].getNotification();
        assertEquals("Energy", n.tickerText);
        assertEquals("Energy is full", n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString());
        assertEquals("Come back", n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
        assertEquals("icon_silhouette", activity.getResources().getResourceEntryName(n.icon));
        assertTrue((n.flags & android.app.Notification.FLAG_AUTO_CANCEL) != 0);
        assertTrue((n.defaults & android.app.Notification.DEFAULT_SOUND) != 0);
        assertEquals("com.unity3d.player.UnityPlayerActivity",
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void clearCancelsAlarmsBelowTenAndShownNotifications() {
        // Ids 3 and 9 are below ten and the automatic id is 11, so Clear should leave only 11, and
        // should also remove the notification posted directly with id 1.
        Notification.SheduleNotification("a", "t", "l", 1000, 3);
        Notification.SheduleNotification("b", "t", "l", 1000, 9);
        Notification.SheduleNotification("c", "t", "l", 1000);
        notificationManager.notify(1, new android.app.Notification());

        Notification.ClearNotification();

        assertEquals(11, shadowOf(onlyAlarm().operation).getSavedIntent().getIntExtra("intentID", 0));
        assertEquals(0, notificationManager.getActiveNotifications().length);
    }

    @Test
    public void lockChainStartsLockServiceEveryFifteenMinutes() {
        Notification.SetRandomNotification("We miss you");
        // The random message list becomes the strArray extra of the chain intent.
        Notification.SheduleOnLockNotification("n", "t", "l", 500, 0);

        ScheduledAlarm alarm = onlyAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        // Robolectric's clock stays still, so the trigger is exactly elapsedRealtime plus 1000.
        assertEquals(SystemClock.elapsedRealtime() + 1000, alarm.getTriggerAtMs());
        assertEquals(15 * 60 * 1000, alarm.getIntervalMs());
        assertTrue(shadowOf(alarm.operation).isService());
        // Request code 1 belongs to the chain alarm, apart from the notification ids that start at
        // 11.
        assertEquals(1, shadowOf(alarm.operation).getRequestCode());
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(LockService.class.getName(), intent.getComponent().getClassName());
        assertEquals("n", intent.getStringExtra("name"));
        assertEquals("t", intent.getStringExtra("title"));
        assertEquals("l", intent.getStringExtra("label"));
        assertEquals(11, intent.getIntExtra("intentID", 0));
        assertEquals(500, intent.getIntExtra("delay", 0));
        assertEquals(0, intent.getIntExtra("count", -1));
        assertTrue(intent.getLongExtra("startTimer", 0) > 0);
        assertEquals(0, intent.getLongExtra("lockMessDelay", -1));
        assertEquals("[We miss you]", intent.getStringArrayListExtra("strArray").toString());
    }

    @Test
    public void chainSettingsStopTheChainAndAddADayAStep() {
        Notification.SetMaxLockNotificationChain(3);
        Notification.SetLockTimeDelay(1000);

        // count 3 has reached the maximum of 3, so no alarm is scheduled.
        Notification.SheduleOnLockNotification(activity, "n", "t", "l", 500, 3, 20);
        assertEquals(0, shadowOf(alarmManager).getScheduledAlarms().size());

        Notification.SheduleOnLockNotification(activity, "n", "t", "l", 500, 2, 20);
        Intent intent = shadowOf(onlyAlarm().operation).getSavedIntent();
        // With count 2, lockMessDelay is 1000 + 2 * 86400000 = 172801000 ms: the set delay plus
        // one day per step.
        assertEquals(1000 + 2 * 86400000L, intent.getLongExtra("lockMessDelay", 0));
        assertEquals(2, intent.getIntExtra("count", 0));
        assertEquals(20, intent.getIntExtra("intentID", 0));
    }

    @Test
    public void lockServiceWatchesScreenOffUntilDestroyed() throws Exception {
        Notification.SheduleOnLockNotification("n", "t", "l", 500, 0);
        ServiceController<LockService> service = startLockService();

        assertEquals(1, screenOffReceivers().size());
        PhoneStateBroadcastReceiver receiver = (PhoneStateBroadcastReceiver) screenOffReceivers().get(0);
        assertEquals("t", receiver.notify_title);
        assertEquals(500, receiver.notify_delay);
        assertEquals(11, receiver.notify_intentID);

        // Destroying the service must unregister its screen-off receiver; afterwards none are
        // found.
        service.destroy();
        assertEquals(0, screenOffReceivers().size());

        // The repeating alarm starts a new service object in the same process.
        startLockService();
        assertEquals(1, screenOffReceivers().size());
    }

    @Test
    public void lockServiceStopsOnIncompleteExtrasAndLaterStartRefreshes() throws Exception {
        // An intent with no extras makes the service stop itself before it registers any receiver.
        LockService broken = Robolectric.buildService(LockService.class, new Intent(activity, LockService.class))
                .create().startCommand(0, 1).get();
        assertTrue(shadowOf(broken).isStoppedBySelf());
        assertEquals(0, screenOffReceivers().size());

        Notification.SheduleOnLockNotification("n", "t", "l", 500, 0);
        LockService service = startLockService().get();
        // Rescheduling replaces the chain alarm's extras, so sending it starts the service again
        // with title "Later" and delay 700.
        Notification.SheduleOnLockNotification("n", "Later", "l", 700, 0);
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms())
            alarm.operation.send();
        // startId 2 on the running object: the test expects the receiver's values to be replaced
        // while only one receiver stays registered.
        service.onStartCommand(shadowOf(activity.getApplication()).getNextStartedService(), 0, 2);

        assertEquals(1, screenOffReceivers().size());
        PhoneStateBroadcastReceiver receiver = (PhoneStateBroadcastReceiver) screenOffReceivers().get(0);
        assertEquals("Later", receiver.notify_title);
        assertEquals(700, receiver.notify_delay);
    }

    @Test
    public void screenOffNotifiesOnlyOnceTheDelayHasPassed() throws Exception {
        Notification.SetLockTimeDelay(60000);
        Notification.SheduleOnLockNotification("n", "t", "l", 500, 0);
        startLockService();

        screenOff();
        assertEquals(0, alarmIntents(AlarmManager.RTC_WAKEUP).size());

        // Moves the stored screen-off time back by the full 60000 ms delay, so the next screen-off
        // counts as late enough.
        PhoneStateBroadcastReceiver.prevData.setTime(System.currentTimeMillis() - 60000);
        screenOff();
        Intent notify = alarmIntents(AlarmManager.RTC_WAKEUP).get(0);
        assertEquals(11, notify.getIntExtra("intentID", 0));
        assertEquals("l", notify.getStringExtra("label"));
        // Notifying also schedules the next chain step, with count raised from 0 to 1.
        Intent next = alarmIntents(AlarmManager.ELAPSED_REALTIME).get(0);
        assertEquals(1, next.getIntExtra("count", 0));
    }

    @Test
    public void screenOffTakesTheLabelFromTheRandomMessages() throws Exception {
        Notification.SetRandomNotification("cleared");
        // Clearing drops "cleared", so "We miss you" is the only message the label can take.
        Notification.ClearRandomNotificationArray();
        Notification.SetRandomNotification("We miss you");
        Notification.SheduleOnLockNotification("n", "t", "l", 500, 0);
        startLockService();

        screenOff();
        assertEquals("We miss you", alarmIntents(AlarmManager.RTC_WAKEUP).get(0).getStringExtra("label"));
    }

    @Test
    public void isAppInstalledAsksThePackageManager() {
        // Robolectric's package manager knows the test package, but not the made-up name.
        assertTrue(Notification.isAppInstalled(activity.getPackageName()));
        assertFalse(Notification.isAppInstalled("com.example.absent"));
    }
}
