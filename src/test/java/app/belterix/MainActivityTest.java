/*
 * Checks MainActivity's wiring and its part in routing pushes: the bridge carries psgAudio and the
 * PushNotifications plugin, psgForeground follows resume and pause, a push while the app is in
 * front reaches the page without a notification, and tapping the ring notification hands an action
 * event to the page. TestApp.listen plays the page registering a plugin listener, and
 * TestApp.settle returns the last script evaluated so its JSON can be searched.
 */
package app.belterix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.PowerManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void startsTheBridgeWithTheAudioInterfaceAndThePushPlugin() {
        MainActivity a = TestApp.launch().get();
        WebView wv = a.getBridge().getWebView();
        assertTrue(shadowOf(wv).getJavascriptInterface("psgAudio") instanceof MainActivity.AudioBridge);
        assertNotNull(a.getBridge().getPlugin("PushNotifications"));
    }

    @Test
    public void foregroundFollowsResumeAndPause() {
        ActivityController<MainActivity> c = TestApp.launch();
        assertTrue(MainActivity.psgForeground);
        c.pause();
        assertFalse(MainActivity.psgForeground);
        c.resume();
        assertTrue(MainActivity.psgForeground);
    }

    @Test
    public void aCallInTheForegroundAndAnyOtherPushGoToThePageWithoutRinging() {
        WebView wv = TestApp.launch().get().getBridge().getWebView();
        // The page listens for received pushes, so each delivery ends in a script whose JSON the
        // asserts search.
        TestApp.listen(wv, "pushNotificationReceived");

        TestApp.deliver("m1", "kind", "call", "call", "c1");
        assertTrue(TestApp.settle(wv).contains("\"call\":\"c1\""));
        TestApp.deliver("m2", "kind", "chat", "text", "hola");
        assertTrue(TestApp.settle(wv).contains("\"text\":\"hola\""));
        // Neither the call nor the chat push may post a notification while the app is resumed.
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void tappingTheRingNotificationHandsTheCallToThePage() {
        ActivityController<MainActivity> c = TestApp.launch();
        WebView wv = c.get().getBridge().getWebView();
        TestApp.listen(wv, "pushNotificationActionPerformed");
        // With the screen off the app counts as in the background even while resumed, so it rings.
        shadowOf((PowerManager) c.get().getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        TestApp.deliver("m3", "kind", "call", "call", "c9", "title", "Ana");

        Notification ring = shadowOf(notifications()).getNotification("c9".hashCode());
        // Delivers the tap's saved intent to the running activity as a new intent.
        c.newIntent(shadowOf(ring.contentIntent).getSavedIntent());
        String js = TestApp.settle(wv);
        // The tap event should name the tap action, the FCM message id m3 and the push title.
        assertTrue(js.contains("\"actionId\":\"tap\""));
        assertTrue(js.contains("\"id\":\"m3\""));
        assertTrue(js.contains("\"title\":\"Ana\""));
    }
}
