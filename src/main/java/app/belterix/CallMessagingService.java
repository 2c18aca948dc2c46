package app.belterix;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.capacitorjs.plugins.pushnotifications.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * FCM service for incoming calls. Overrides onMessageReceived to:
 *
 *   - Hand the message to the parent service if it is not a call or
 *     the app is already in the foreground.
 *
 *   - For incoming calls in the background, report the call to Telecom
 *     and post a high-importance heads-up notification + fullScreenIntent
 *     so the device shows a ringing UI. The notification uses the default
 *     ringtone, vibrates, and uses CATEGORY_CALL.
 */
public class CallMessagingService extends MessagingService {

    private static final String CALL_CHANNEL_ID = "calls";
    private static final int FALLBACK_NOTIFICATION_ID = 9001;
    // Vibrate pattern: 900ms on / 600ms off, three times
    private static final long[] VIBRATE = { 0, 900, 600, 900, 600, 900 };

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // Only "call" messages that arrive while the app is in the background take the ringing
        // path. Everything else goes to the parent push handling.
        if ("call".equals(data.get("kind")) && !appInForeground()) {
            // Report to Telecom first, then post the ringing notification
            // as well.
            try { BelterixTelecom.reportIncoming(getApplicationContext(), data); }
            catch (Exception ignored) { /* surface the notification regardless */ }
            // If posting the ring fails, the message falls back to the parent handling, so it is
            // not silently dropped.
            try { showCallRing(remoteMessage, data); }
            catch (Exception e) { super.onMessageReceived(remoteMessage); }
        } else {
            super.onMessageReceived(remoteMessage);
        }
    }

    private boolean appInForeground() {
        if (MainActivity.psgForeground) {
            // Even if the Activity is flagged foreground, a non-interactive
            // (screen off) device is treated as background.
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // A missing PowerManager counts as foreground.
            return pm == null || pm.isInteractive();
        }
        return false;
    }

    private void showCallRing(RemoteMessage remoteMessage, Map<String, String> data) {
        Context ctx = getApplicationContext();
        NotificationManager nm =
            (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a NotificationManager, the ring cannot be shown, so the parent handles the
        // message instead.
        if (nm == null) {
            super.onMessageReceived(remoteMessage);
            return;
        }
        ensureCallChannel(nm);

        String title = data.get("title");
        String body  = data.get("body");
        if (title == null || title.isEmpty()) title = "Llamada entrante";
        if (body  == null) body  = "";

        // Tap → MainActivity with the INCOMING_CALL action.
        Intent tap = new Intent(ctx, MainActivity.class);
        tap.setAction("app.belterix.INCOMING_CALL");
        tap.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                   | Intent.FLAG_ACTIVITY_CLEAR_TOP
                   | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Forward the call payload as extras.
        tap.putExtra("google.message_id", remoteMessage.getMessageId());
        // Data entries are copied after the message id, so a data key named "google.message_id"
        // would overwrite it.
        for (Map.Entry<String, String> e : data.entrySet()) {
            tap.putExtra(e.getKey(), e.getValue());
        }

        // Stable notification id so a repeat ring replaces the
        // previous notification instead of stacking.
        String tag = data.get("call");
        if (tag == null) tag = data.get("tag");
        // The "call" value takes precedence over "tag". The same value always gives the same id,
        // which is also the PendingIntent request code, so FLAG_UPDATE_CURRENT refreshes the
        // extras. Messages with neither key all share 9001.
        int id = (tag != null) ? tag.hashCode() : FALLBACK_NOTIFICATION_ID;

        PendingIntent pi = PendingIntent.getActivity(
            ctx, id, tap,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        int smallIcon = ctx.getResources().getIdentifier(
            "ic_stat_belterix", "drawable", ctx.getPackageName());
        // A result of 0 means the named drawable does not exist, so the app icon is used instead.
        if (smallIcon == 0) smallIcon = ctx.getApplicationInfo().icon;

        NotificationCompat.Builder nb = new NotificationCompat.Builder(ctx, CALL_CHANNEL_ID)
            .setSmallIcon(smallIcon)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setSound(ringtone)
            .setVibrate(VIBRATE)
            .setOngoing(true)
            .setAutoCancel(false)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(pi)
            .setFullScreenIntent(pi, true)
            .setTimeoutAfter(60_000L);

        nm.notify(id, nb.build());
    }

    private void ensureCallChannel(NotificationManager nm) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // Created only once. After creation, Android ignores app changes to a channel's sound and
        // vibration, so edits here reach only devices where the channel does not exist yet.
        if (nm.getNotificationChannel(CALL_CHANNEL_ID) != null) return;
        NotificationChannel ch = new NotificationChannel(
            CALL_CHANNEL_ID, "Llamadas",
            NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Llamadas entrantes");
        ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
        ch.enableVibration(true);
        ch.setVibrationPattern(VIBRATE);
        ch.setLockscreenVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(ch);
    }
}
