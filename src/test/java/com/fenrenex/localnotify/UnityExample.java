package com.fenrenex.localnotify;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays Unity's part (a game script calling the Notification statics) and Android's
 * part that Robolectric leaves undone (firing alarms, running the started service, screen-off).
 * Run it with: mvn -q test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    /**
     * Does what the Unity host does: an activity of the game as UnityPlayer.currentActivity, and
     * the game's launch activity, which a tapped notification opens.
     */
    static public Activity startGame(){
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;

        ComponentName launcher = new ComponentName(activity.getPackageName(), "com.unity3d.player.UnityPlayerActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        return activity;
    }

    @Test
    public void run(){
        Activity activity = startGame();
        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

        // What a game script calls.
        Notification.SheduleNotification("Energy", "Energy is full", "Come back and play", 60000);
        Notification.SheduleNotification("Gift", "Daily gift", "Your gift is waiting", 120000, 7);
        Notification.SetRandomNotification("We miss you");
        Notification.SetRandomNotification("New levels are waiting");
        Notification.SetLockTimeDelay(0);
        Notification.SheduleOnLockNotification("Reminder", "Come back", "Your city needs you", 1000, 0);
        System.out.println("isAppInstalled(" + activity.getPackageName() + ") = " + Notification.isAppInstalled(activity.getPackageName()));
        System.out.println("isAppInstalled(com.example.absent) = " + Notification.isAppInstalled("com.example.absent"));

        // What Android does: the alarms come due, the lock alarm starts LockService, the screen goes off.
        fireAlarms(activity, alarmManager, true);
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        Robolectric.buildService(LockService.class, started).create().startCommand(0, 1);
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        fireAlarms(activity, alarmManager, false);
    }

    /**
     * Fires the notification alarms (and the lock chain's, when asked) and prints what is posted.
     */
    static private void fireAlarms(Activity activity, AlarmManager alarmManager, boolean withLockAlarm){
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowAlarmManager alarms = shadowOf(alarmManager);

        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.getType() != AlarmManager.RTC_WAKEUP && !withLockAlarm)
                continue;
            alarms.fireAlarm(alarm);
            shadowOf(Looper.getMainLooper()).idle();

            for (StatusBarNotification posted : notificationManager.getActiveNotifications()) {
                android.app.Notification n = posted.getNotification();
                System.out.println("notification " + posted.getId()
                        + ": ticker=" + n.tickerText
                        + ", title=" + n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)
                        + ", text=" + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)
                        + ", icon=" + activity.getResources().getResourceEntryName(n.icon));
            }
        }
    }
}
