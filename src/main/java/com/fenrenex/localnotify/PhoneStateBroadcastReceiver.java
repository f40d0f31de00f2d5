/*
 * Screen-off receiver registered by LockService. On each screen-off it measures the time since
 * prevData. Once lockMessDelay has passed, it clears pending one-shot alarms and shown
 * notifications and schedules a one-shot notification from its stored fields. It then restarts the
 * wait from now and asks Notification for the next chain step with notify_count + 1.
 */
package com.fenrenex.localnotify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class PhoneStateBroadcastReceiver extends BroadcastReceiver {

    //48 hours in milliseconds
    static public long lockMessDelay = 1000 * 60 * 60 * 48;

    public String notify_name = "";
    public String notify_title = "";
    public String notify_label = "";
    public int notify_delay = 0;
    public int notify_count = 0;
    public int notify_intentID = 0;

    /**
     * Start of the current wait, shared by all receivers; LockService sets it from the intent's
     * start time.
     */
    static public Date prevData = null;
    static public Random rn = new Random();
    static public ArrayList<String> messages = new ArrayList<>();
    static public float notifyCountFactor = 0.0f;




    public PhoneStateBroadcastReceiver() {
        super();
    }

    public void CallNotifycation(Context context, Intent intent){
        Notification.ClearNotification(context);
        Notification.SheduleNotification(context, notify_name, notify_title, notify_label, notify_delay, notify_intentID);
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {//BroadcastReceiver intent

        // A random entry from the shared list replaces the label on every broadcast, before the
        // action is checked.
        if(messages!=null && messages.size()>0)
           notify_label = messages.get(rn.nextInt(messages.size()));

        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {

            Calendar c = Calendar.getInstance();
            // With no start time the wait starts now, so this screen-off only starts the timer
            // while lockMessDelay is positive.
            if(prevData==null){
                prevData = new Date( Calendar.getInstance().getTimeInMillis());
            }

            Date nextData =c.getTime();
            long diff = nextData.getTime()-prevData.getTime();

            Log.d("Unity", "prev="+prevData+" next="+nextData+" diff="+diff+" lockMessDelay=" + lockMessDelay );

            // For example, with the 48-hour default of 172800000 ms, a screen-off 50 hours after
            // prevData gives a diff of 180000000 and fires.
            if(diff>=lockMessDelay){

                ///step 1: call current notification
                CallNotifycation(ctx, intent);

                ///step 2: set new valiables
                prevData = nextData;

                ///step 3: ste new intent

                //schadule locks message
                Notification.SheduleOnLockNotification(ctx,
                        notify_name,
                        notify_title,
                        notify_label,
                        notify_delay,
                        notify_count + 1, notify_intentID);
            }
        }
    }
}
