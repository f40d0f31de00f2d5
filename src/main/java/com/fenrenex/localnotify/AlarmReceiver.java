/*
 * Turns a fired alarm broadcast into a posted status-bar notification. The text and id come from
 * the extras "name", "title", "label" and "intentID" that Notification.SheduleNotification puts
 * into the alarm intent. The small icon is the drawable "icon_silhouette" on Lollipop and later,
 * and the app icon before that. Tapping the notification opens the app's launch activity.
 * Notifications the app already shows are cancelled just before the new one is posted.
 */
package com.fenrenex.localnotify;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Unity", "Alarm Recieved!");

        NotificationManager notifManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);


        Bundle bundle = intent.getExtras();

        PackageManager pm = context.getPackageManager();
        ApplicationInfo ai;
        try {
            // Application info is read for the pre-Lollipop icon; if the package's own info cannot
            // be found, the method returns without posting anything.
            ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (final PackageManager.NameNotFoundException e) {
            Log.d("Unity", e.toString());
            return;
        }

        int icon_res = 0;

        boolean new_version = false;

        try{
            new_version = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
        }catch (Exception e){

        }

        // getIdentifier returns 0 when the package has no drawable of that name.
        int alternate_icon = context.getResources().getIdentifier(
                "icon_silhouette", "drawable", context.getPackageName());


        if(new_version){
            icon_res = alternate_icon;
        }else{
            icon_res = ai.icon;
        }

        android.app.Notification notification = new android.app.Notification(
                icon_res,
                (String) bundle.get("name"), // this text shows as a headline on notification create
                System.currentTimeMillis());

        Intent notificationIntent;
        PendingIntent contentIntent;

        notificationIntent = context.getPackageManager().getLaunchIntentForPackage(
                context.getPackageName());

        Log.i("Unity","intentIDStr(" + bundle.getInt("intentID") + ")");
        // The same id is both the PendingIntent request code and the notification id, so each id
        // gets its own tap intent, and posting again with an id replaces the notification shown
        // under it.
        int intentNotificationId = bundle.getInt("intentID");

        contentIntent = PendingIntent.getActivity(context, intentNotificationId,
                notificationIntent, 0);

        // set contentIntent for notification
        notification.setLatestEventInfo(
                context,
                (String) bundle.get("title"),   // this text shows in the notification bar of device
                (String) bundle.get("label"), // this text shows when you drop down the notification bar of your device
                contentIntent);


        // Auto-cancel removes the notification when it is tapped; the default-sound flag and the
        // notification ringtone URI both set its sound.
        notification.flags |= android.app.Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= android.app.Notification.DEFAULT_SOUND;
        notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Log.i("Unity","notify(" + intentNotificationId + ") with " +
                bundle.get("title") + ", " + bundle.get("label"));
        Notification.CancelNotify();
        notifManager.notify(intentNotificationId, notification);
    }

}
