package com.brivedor.de.player;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.brivedor.de.R;

/**
 * Posts RadioService's playback notification, with play or pause and stop actions that go back to
 * the service. The service stays in the foreground while the notification shows.
 */
public class MediaNotifier {
    private static final String CHANNEL_ID = "radio_playback";
    private static final int NOTIFICATION_ID = 1;

    private final RadioService service;
    private final NotificationManager notificationManager;

    public MediaNotifier(RadioService service) {
        this.service = service;
        notificationManager = (NotificationManager) service.getSystemService(RadioService.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. On older versions the builder ignores
        // CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance, so the notification shows without sound.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    service.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    public void showNotification(String artistTag, String trackTag) {
        boolean playing = service.isPlaying();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, CHANNEL_ID)
                .setSmallIcon(R.drawable.playbutton)
                .setContentTitle(service.getString(R.string.app_name))
                .setContentText(artistTag)
                .setSubText(trackTag)
                .setContentIntent(serviceIntent("com.brivedor.de.player.ACTION_RESUME"))
                .addAction(playing ? R.drawable.stopbutton : R.drawable.playbutton, playing ? "Pause" : "Play",
                        serviceIntent(playing ? "com.brivedor.de.player.ACTION_PAUSE" : "com.brivedor.de.player.ACTION_PLAY"))
                .addAction(R.drawable.stopbutton, "Stop", serviceIntent("com.brivedor.de.player.ACTION_STOP"))
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(service.getMediaSession().getSessionToken())
                        .setShowActionsInCompactView(0, 1));
        // Called on every update. startForeground with the same id replaces the notification and
        // keeps the service in the foreground.
        service.startForeground(NOTIFICATION_ID, builder.build());
    }

    public void cancelNotification() {
        // true also removes the notification shown with startForeground.
        service.stopForeground(true);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    private PendingIntent serviceIntent(String action) {
        Intent intent = new Intent(service, RadioService.class).setAction(action);
        // Each action string gets its own PendingIntent, with the request code taken from the
        // action's hash.
        return PendingIntent.getService(service, action.hashCode(), intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
