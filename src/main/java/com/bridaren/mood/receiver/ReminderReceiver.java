/*
 * Handles a fired reminder alarm by posting a notification that opens EditorActivity when tapped.
 * In the same call it starts SurveyActivity directly. The notification text comes from string
 * resources and the accent colour from colorPrimary.
 */
package com.bridaren.mood.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.bridaren.mood.EditorActivity;
import com.bridaren.mood.R;
import com.bridaren.mood.SurveyActivity;

public class ReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("ReminderReceiver", "Alarm activated");
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context
                .NOTIFICATION_SERVICE);
        Intent editorIntent = new Intent(context, EditorActivity.class);
        // Request code 0 with no flags means an equal PendingIntent already held by the system is
        // reused.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, editorIntent, 0);
        String title = context.getResources().getString(R.string.how_was_your_day);
        // Auto-cancel removes the notification once the user taps it.
        Notification notification = new NotificationCompat.Builder(context)
                .setAutoCancel(true)
                .setContentTitle(title)
                .setContentText(context.getResources().getString(R.string.how_was_your_day_text))
                .setContentIntent(contentIntent)
                .setColor(context.getResources().getColor(R.color.colorPrimary))
                .setSmallIcon(R.drawable.ic_mood)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getResources().getString(R.string.how_was_your_day_text)))
                .build();
        // DEFAULT_ALL adds the default sound, vibration and lights on top of the builder's
        // settings.
        notification.defaults = Notification.DEFAULT_ALL;

        // The id is the fixed app_name resource id, so each reminder replaces the previous
        // notification instead of stacking.
        notificationManager.notify(R.string.app_name, notification);
        Intent surveyIntent = new Intent(context, SurveyActivity.class);
        // A receiver's context is not an Activity, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        surveyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(surveyIntent);
    }
}
