/*
 * Handles Firebase Cloud Messaging messages. When a message carries a notification payload, its
 * body is shown as a system notification, and tapping it opens FullscreenActivity. Data-only
 * messages post nothing.
 */
package com.veldador.eliel.redecompleta;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessageService extends FirebaseMessagingService
{

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        System.out.println("APPSOLUTIONSTOKEN - 1");

        // Data payloads are checked but not used.
        if (remoteMessage.getData().size() > 0) { }

        // Only the notification body is used; its title is replaced by the fixed title.
        if (remoteMessage.getNotification() != null) { sendNotification(remoteMessage.getNotification().getBody()); }

        System.out.println("APPSOLUTIONSTOKEN - 2");
    }

    private void sendNotification(String body)
    {
        System.out.println("APPSOLUTIONSTOKEN - 3");
        Intent intent = new Intent(this, FullscreenActivity.class);

        // Brings an existing FullscreenActivity to the top instead of stacking another copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The intent can be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 , intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(this)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("REDECOMPLETA")
                .setContentText(body)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle()
                .bigText(body));

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Id 0 is the same id that AlarmReceiver uses, so the two kinds of notification replace
        // each other.
        notificationManager.notify(0, notification.build());

        System.out.println("APPSOLUTIONSTOKEN - 4");
    }

}
