/*
 * Runs as a started service that the repeating alarm from Notification.SheduleOnLockNotification
 * launches again and again. Its intent carries the notification text, id, delay, chain step, start
 * time, lock delay and random-message list. The first start whose extras are complete registers a
 * fresh PhoneStateBroadcastReceiver and copies the extras into it. Later starts while the service
 * lives only copy the new extras into that same receiver. The statics instance and lastReciver
 * record the live service and its receiver, and onDestroy clears both and unregisters the
 * receiver.
 */
package com.fenrenex.localnotify;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;

/**
 * Keeps a screen-off receiver registered at runtime. ACTION_SCREEN_OFF is only delivered to
 * receivers registered in code, so the receiver only works while this service lives. The static
 * fields are shared within the process and cleared when the service is destroyed.
 */
public class LockService extends Service {

    /**
     * Static so that a later onStartCommand can refill the same receiver, and so that an older
     * receiver can be unregistered before a new one is registered.
     */
    static private PhoneStateBroadcastReceiver lastReciver = null;
    
    /**
     * Set once a start has registered a receiver; while it is null, the next start must validate
     * the extras and register a new receiver.
     */
    static private LockService instance = null;
    static private String TAG = "Unity";

    private PhoneStateBroadcastReceiver myReciver = null;

    private boolean IfExtraExist(Intent intent){
        boolean is_ok = false;



        try {
            Bundle bundle = intent.getExtras();

            // Only these six keys are required, so "count", "startTimer" and "strArray" may be
            // missing. Null extras throw here and count as incomplete.
            is_ok = bundle.containsKey("name")
            && bundle.containsKey("title")
            && bundle.containsKey("label")
            && bundle.containsKey("intentID")
            && bundle.containsKey("delay")
            && bundle.containsKey("lockMessDelay");

        } catch (Exception exc) {
            is_ok = false;
        }


        return is_ok;
    }

    private boolean SendExtraToBroadcastReceiver(PhoneStateBroadcastReceiver receiver, Intent intent){
        boolean is_ok = true;
        try{
            Bundle bundle = intent.getExtras();
            receiver.notify_name = (String) bundle.get("name");
            receiver.notify_title = (String) bundle.get("title");
            receiver.notify_label = (String) bundle.get("label");
            receiver.notify_intentID = bundle.getInt("intentID");
            receiver.notify_delay = bundle.getInt("delay");
            receiver.notify_count = bundle.getInt("count");

            // These three fields are static, so every receiver shares them, and each service start
            // overwrites them.
            PhoneStateBroadcastReceiver.lockMessDelay = bundle.getLong("lockMessDelay");
            // A missing "startTimer" reads as 0, which puts prevData at the epoch, so the elapsed
            // time the receiver measures spans decades.
            PhoneStateBroadcastReceiver.prevData = new Date(bundle.getLong("startTimer"));
            PhoneStateBroadcastReceiver.messages = bundle.getStringArrayList("strArray");

        }catch (Exception exc){
            is_ok = false;
            // On any failure the wait restarts from now; fields assigned before the failure keep
            // their new values.
            PhoneStateBroadcastReceiver.prevData = new Date(Calendar.getInstance().getTimeInMillis());
        }
        return is_ok;
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.d(TAG, "sevices=" + serviceClass.getName());
                return true;
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing instance sends the next start down the fresh-registration path.
        instance = null;

        try {
            if (myReciver != null) {
                lastReciver = null;
                // unregisterReceiver throws if the receiver is no longer registered, and that
                // exception is ignored.
                unregisterReceiver(myReciver);
            }
        } catch (Exception rte) {
        }

    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Repeat alarm firings land here: the extras are not checked, and any failure while
        // copying them is ignored.
        if(instance != null){
            //no need to recreate again
            myReciver = lastReciver;

            try{
                if (lastReciver != null) {
                    SendExtraToBroadcastReceiver(lastReciver, intent);
                }
            }catch (Exception exc){
            }
        } else{
            //the service is brand new, register a fresh receiver

            try {
                boolean is_ok = IfExtraExist(intent);
                boolean is_broken = !is_ok;

                // Incomplete extras stop the service without registering a receiver.
                if(is_broken){
                    instance = null;
                    stopSelf();
                    Log.d(TAG, "LockService onStartCommand BROKEN");
                }else {

                    try {
                        if (lastReciver != null) {
                            unregisterReceiver(lastReciver);
                            lastReciver = null;
                        }
                    }catch (Exception exc){

                    }

                    instance = this;

                    PhoneStateBroadcastReceiver reciver = new PhoneStateBroadcastReceiver();
                    // The extras are copied before registering, so the receiver already holds its
                    // text and start time when the first screen-off arrives.
                    SendExtraToBroadcastReceiver(reciver, intent);

                    IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
                    registerReceiver(reciver, filter);
                    lastReciver = reciver;

                    myReciver = reciver;

                    Log.d(TAG, "LockService onStartCommand isreciverBroken=" + is_broken);
                }
            } catch (Exception exc) {
                Log.d(TAG, "LockService onStartCommand EXPEPTION");
            }
        }

        // START_NOT_STICKY keeps the system from restarting the service after it is killed; the
        // next firing of the repeating alarm starts it again.
        return START_NOT_STICKY;
    }
}
