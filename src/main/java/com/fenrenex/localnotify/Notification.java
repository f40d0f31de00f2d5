/*
 * Static entry points for the Unity side; the overloads that take no Context use
 * UnityPlayer.currentActivity. SheduleNotification sets a one-shot wake-up alarm whose broadcast
 * AlarmReceiver turns into a notification. SheduleOnLockNotification sets a repeating alarm that
 * starts LockService. The screen-off receiver registered there later schedules that one-shot
 * notification and calls back here for the next chain step, until the step reaches
 * maxLockNotificationChain. The setters write state shared through PhoneStateBroadcastReceiver.
 * ClearNotification cancels one-shot alarms with request codes below staticIdUnCancelShift and
 * removes every shown notification.
 */
package com.fenrenex.localnotify;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class Notification {

    /**
     * Counter for generated ids. It is incremented before use, so with a shift of 10 the first
     * generated id is 11.
     */
    static public int staticId = 0;
    /**
     * ClearNotification cancels only request codes 0 to this value minus one, so generated ids,
     * which are all above it, survive that clear.
     */
    static public int staticIdUnCancelShift = 10;
    /**
     * Chain steps 0 up to this value minus one are scheduled; with 5, that is steps 0 to 4.
     */
    static public int maxLockNotificationChain = 5;

    static public void CancelNotify(){
        Context context = UnityPlayer.currentActivity;

        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        }
        catch (Exception e)
        {
            Log.i("Unity","notificationManager.cancelAll() ERROR");
        }
    }

    static public void ClearNotification(){
        ClearNotification(UnityPlayer.currentActivity);
    }

    static public void ClearNotification(Context context){

        try
        {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            Intent alarmIntent = new Intent(context, AlarmReceiver.class);

            Log.i("Unity","clearNotify by range[0...100]");


            // PendingIntent matching ignores extras, so each request code in the range cancels
            // whatever one-shot alarm was set with that id. FLAG_UPDATE_CURRENT creates the
            // PendingIntent when none exists yet.
            for (int id_loop = 0; id_loop < staticIdUnCancelShift; id_loop++) {


                try {
                    PendingIntent pIntent = PendingIntent.getBroadcast(context, id_loop, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    alarmManager.cancel(pIntent);
                }catch (Exception e){
                    Log.i("Unity","AlarmManager update was not canceled. " + e.toString());
                }
            }

        }
        catch (Exception e)
        {
            Log.i("Unity","AlarmManager.cancelAll() ERROR");
        }

        try {

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        }
        catch (Exception e)
        {
            Log.i("Unity","notificationManager.cancelAll() ERROR");
        }
    }

    static public void SetLockTimeDelay(long delay_ms){
        PhoneStateBroadcastReceiver.lockMessDelay = delay_ms;
    }

    static public void SetNotifyCountFactor(float notify_count_factor){
        PhoneStateBroadcastReceiver.notifyCountFactor = notify_count_factor;
    }

    static public void SetRandomNotification(String value){
        // Adds a candidate label for the screen-off receiver's random pick. It does nothing while
        // the shared list is null, as after a service start whose intent lacked "strArray".
        if ( PhoneStateBroadcastReceiver.messages!=null)
            PhoneStateBroadcastReceiver.messages.add(value);
    }

    static public void ClearRandomNotificationArray(){
        if ( PhoneStateBroadcastReceiver.messages!=null)
            PhoneStateBroadcastReceiver.messages.clear();
    }

    static public void SetMaxLockNotificationChain(int val){
        maxLockNotificationChain = val;
    }

    static public void SheduleNotification(String name, String title, String label, int delay){
        // -1 asks for a generated id.
        SheduleNotification(name,title,label, delay, -1);
    }

    static public void SheduleNotification(String name, String title, String label,
                                           int delay, int forceIDNotification){
        SheduleNotification(UnityPlayer.currentActivity, name,title,label, delay, forceIDNotification);
    }

    static public void SheduleNotification(Context context, String name, String title, String label,
                                           int delay, int forceIDNotification){

        try {


            // Wall-clock trigger time; for example, a delay of 5000 fires about five seconds from
            // now.
            Long milis = new GregorianCalendar().getTimeInMillis() + delay;

            // Zero or negative ids are replaced by a generated one, for example 11 on the first
            // call.
            if (forceIDNotification <= 0)
                forceIDNotification = ++staticId + staticIdUnCancelShift;


            //Get the Alarm Service
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            //Create an Intent to broadcast to the AlarmReceiver
            Intent alarmIntent = new Intent(context, AlarmReceiver.class);
            //Create an PendingIntent that holds the AlarmReceiver's Intent
            alarmIntent.putExtra("name", name);
            alarmIntent.putExtra("title", title);
            alarmIntent.putExtra("label", label);
            alarmIntent.putExtra("intentID", forceIDNotification);

            // The request code equals the id, so scheduling the same id again replaces the pending
            // alarm and its extras instead of adding a second alarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, forceIDNotification, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);


            // Set the alarm
            alarmManager.set(AlarmManager.RTC_WAKEUP, milis, pendingIntent);
        }catch (Exception e){
            Log.i("Unity","SheduleNotification FAILED");
        }

    }

    static public boolean isAppInstalled(String packageName) {

        PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
        boolean isInstalled = false;

        try {
            // Throws NameNotFoundException when the package is not installed, which leaves the
            // result false.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }

        return isInstalled;
    }

    static public void SheduleOnLockNotification(String name, String title, String label,
                                                 int delay, int count){
        SheduleOnLockNotification(UnityPlayer.currentActivity, name,title,label,delay,count);
    }

    static public void SheduleOnLockNotification(Context context, String name, String title, String label,
                                                 int delay, int count){
        // The caller's count is passed on as the notification id, and the chain starts at step 0.
        SheduleOnLockNotification(context,name,title,label,delay,  0, count);
    }
    static public void SheduleOnLockNotification(Context context, String name, String title, String label,
                                                 int delay, int forceNumberToNotification, int forceIDNotification){

        if(forceNumberToNotification<maxLockNotificationChain)
        {
            try {
                if (forceIDNotification <= 0)
                    forceIDNotification = ++staticId + staticIdUnCancelShift;

                // Wall-clock start of the wait, sent as "startTimer"; the receiver measures
                // screen-off time against it.
                long currentGMT = Calendar.getInstance().getTimeInMillis();

                // The sent delay adds one day (86400000 ms) per step number to the current
                // lockMessDelay. With the 48-hour default at step 0, that is 172800000.
                // LockService writes the sent value back into lockMessDelay, so later steps add
                // onto the already raised delay.
                Log.i("Unity","SheduleOnLockNotification Processed with delay="+(PhoneStateBroadcastReceiver.lockMessDelay + (86400000 * forceNumberToNotification)));


                Intent intent = new Intent(context, LockService.class);
                intent.putExtra("name", name);
                intent.putExtra("title", title);
                intent.putExtra("label", label);
                intent.putExtra("intentID", forceIDNotification);
                intent.putExtra("delay", delay);
                intent.putExtra("count", forceNumberToNotification);

                //send here in addition to start timer
                intent.putExtra("startTimer", currentGMT);
                //as well as send which delay is have now!
                intent.putExtra("lockMessDelay", PhoneStateBroadcastReceiver.lockMessDelay + (86400000 * forceNumberToNotification));

                // The current random-message list travels in the intent and replaces the shared
                // list when LockService reads it back.
                intent.putExtra("strArray", PhoneStateBroadcastReceiver.messages);

                // Fixed request code 1 with FLAG_UPDATE_CURRENT means every call reuses one
                // PendingIntent with the new extras. Setting an alarm for the same PendingIntent
                // replaces the earlier alarm, so one lock-chain alarm exists at a time.
                PendingIntent pintent = PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                // A non-waking elapsed-time alarm that first fires about a second from now and
                // then roughly every 15 minutes; each firing delivers the intent to
                // LockService.onStartCommand.
                alarm.setInexactRepeating(
                        AlarmManager.ELAPSED_REALTIME,
                        SystemClock.elapsedRealtime() + 1000,
                        AlarmManager.INTERVAL_FIFTEEN_MINUTES,
                        pintent);

            }catch (Exception e){
                Log.i("Unity","SheduleOnLockNotification FAILED");
            }

        }
    }

}
