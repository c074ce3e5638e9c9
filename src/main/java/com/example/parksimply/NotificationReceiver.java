/*
 * Turns a broadcast about a ticket into a notification that shows the end time, plate and zone.
 * onReceive reads the extras, fills the placeholders in two string resources and calls the
 * four-argument createNotification. That method keeps a running notification number in the shared
 * preference file. It also keeps a table, stored through PrefsHelper, that maps each ticket's myID
 * to the number of its last notification, so a repeat broadcast for one ticket replaces the
 * earlier notification.
 */
package com.example.parksimply;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import java.text.SimpleDateFormat;
import java.util.Hashtable;

public class NotificationReceiver extends BroadcastReceiver {

    public SharedPreferences pref;

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle extras = intent.getExtras();
        Long validTo = 0l;
        String zone = "", spz = "", myID = "";

        // Without extras the defaults stand, so a validTo of 0 is formatted as the epoch in the
        // local time zone.
        if (extras != null) {
            validTo = extras.getLong("validTo", 0);
            zone = extras.getString("zone", "");
            spz = extras.getString("spz", "");
            myID = extras.getString("myID", "");
        }

        // SimpleDateFormat uses the device's default time zone and locale to render the
        // millisecond value as hours, minutes and seconds.
        String validToS = new SimpleDateFormat("HH:mm:ss").format(validTo);

        String notificationTitle = context.getResources().getString(R.string.notificationTitle);
        String notificationMessage = context.getResources().getString(R.string.notificationMessage);

        notificationTitle = notificationTitle.replace("##", validToS);
        // The triple placeholder must be replaced first; replacing "##" first would consume two of
        // its three characters and leave the zone followed by "#".
        notificationMessage = notificationMessage.replace("###", spz).replace("##", zone);

        createNotification(context, notificationTitle, notificationMessage, myID);
    }

    private void createNotification(Context context, String title, String message, String myID) {
        // Show Notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, Properties.notificationChannelID)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(title)
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        int dataNotificationID = 0;

        SharedPreferences pref = context.getSharedPreferences("com.example.parksimply.mbud.preference", Context.MODE_PRIVATE);
        Hashtable<String, String> dataNotifications = (Hashtable<String, String>) PrefsHelper.getHashtable(context, "dataNotifications");
        if (dataNotifications == null)
            dataNotifications = new Hashtable();
        String olderID = dataNotifications.get(myID);

        // Example: with a stored counter of 4 and an old entry "2" for this myID, notification 2
        // is cancelled, this one is shown as 5, and 5 is stored both as the counter and for myID.
        dataNotificationID = pref.getInt("dataNotificationID", 0);
        // Replace an earlier notification for the same ticket
        if (olderID != null)
            notificationManager.cancel(Integer.valueOf(olderID));

        // Incrementing before notify means the first number used is 1 when nothing is stored yet.
        dataNotificationID++;
        notificationManager.notify(dataNotificationID, builder.build());
        dataNotifications.put(myID, String.valueOf(dataNotificationID));
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("dataNotificationID", dataNotificationID);
        editor.commit();
        // The next broadcast for this ticket can cancel this notification only if both the counter
        // and the table have been saved.
        PrefsHelper.putHashtable(context, dataNotifications, "dataNotifications");
    }

    /**
     * Opens the given intent in a fresh task when tapped. Notifications are numbered with the
     * static Properties.notificationID, which is advanced after each use and held in memory rather
     * than in preferences.
     */
    private void createNotification(Context context, Intent intent, String message, String title, String text) {
        // Create Pending Intents.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

        // Show Notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, Properties.notificationChannelID)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(Properties.notificationID, builder.build());
        Properties.notificationID++;
    }
}
