/*
 * Foreground service that CallAudioManager starts when a call begins and stops when it ends. Each
 * start command ensures a low-importance channel and builds an ongoing notification whose tap
 * reopens MainActivity. It then promotes itself to the foreground, declaring the phone-call type
 * plus microphone and camera types only for permissions currently granted.
 */
package app.belterix;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * Foreground service that keeps the process alive while a PA SIN GA call
 * is in progress, showing an ongoing notification.
 */
public class CallService extends Service {

    /**
     * The same id is used on every start command, so repeated starts update one notification
     * instead of adding more.
     */
    public static final int NOTIF_ID = 4201;
    private static final String CHANNEL_ID = "calls_ongoing";

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
                // Creating a channel whose id already exists does not duplicate it, so running
                // this on every start command is harmless.
                NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID, "Ongoing calls", NotificationManager.IMPORTANCE_LOW);
                ch.setDescription("Shown while a PA SIN GA call is in progress");
                nm.createNotificationChannel(ch);
            }

            Intent launch = new Intent(this, MainActivity.class);
            launch.setAction(Intent.ACTION_MAIN);
            launch.addCategory(Intent.CATEGORY_LAUNCHER);
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent across starts.
            PendingIntent pi = PendingIntent.getActivity(this, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Notification.Builder b = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
            Notification n = b
                .setSmallIcon(R.drawable.ic_stat_belterix)
                .setContentTitle("PA SIN GA")
                .setContentText("Call in progress")
                .setContentIntent(pi)
                .setOngoing(true)
                .build();

            // Declare microphone / camera FGS types only when the matching
            // runtime permission is held.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Types are OR-ed together; with both permissions granted the service declares
                // phone call, microphone and camera, and with neither it declares only phone call.
                int type = android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL;
                if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                        == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    type |= android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
                }
                if (checkSelfPermission(android.Manifest.permission.CAMERA)
                        == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    type |= android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
                }
                startForeground(NOTIF_ID, n, type);
            } else {
                startForeground(NOTIF_ID, n);
            }
        } catch (Exception e) {
            // If startForeground fails, don't crash; just stop this service.
            try { stopSelf(); } catch (Exception ignored) {}
        }
        // Not restarted after the process is killed; a new call must run CallAudioManager.start
        // again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The true argument also removes the ongoing notification.
        try { stopForeground(true); } catch (Exception e) {}
        super.onDestroy();
    }
}
