package app.belterix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** Plays the launcher, FCM and the web page for the tests. */
final class TestApp {

    /** MainActivity as the launcher starts it. */
    static ActivityController<MainActivity> launch() {
        // Robolectric has no WebView package, and Capacitor checks its version first.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** FCM handing a data message, given as key, value, key, value..., to the app's service. */
    static void deliver(String messageId, String... data) {
        RemoteMessage.Builder m = new RemoteMessage.Builder("belterix@fcm.googleapis.com")
            .setMessageId(messageId);
        for (int i = 0; i < data.length; i += 2) m.addData(data[i], data[i + 1]);
        // FCM finds the service by its action in the manifest.
        Context app = RuntimeEnvironment.getApplication();
        ResolveInfo service = app.getPackageManager().resolveService(
            new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        Robolectric.setupService(ReflectionHelpers.loadClass(TestApp.class.getClassLoader(),
            service.serviceInfo.name).asSubclass(FirebaseMessagingService.class)).onMessageReceived(m.build());
    }

    /** The page's PushNotifications.addListener(event), sent over Capacitor's bridge. */
    static void listen(WebView wv, String event) {
        ((MessageHandler) shadowOf(wv).getJavascriptInterface("androidBridge")).postMessage(
            "{\"callbackId\":\"1\",\"pluginId\":\"PushNotifications\",\"methodName\":\"addListener\","
                + "\"options\":{\"eventName\":\"" + event + "\"}}");
        settle(wv);
    }

    /** Runs what the plugin thread and the main thread have pending; returns the page's last script. */
    static String settle(WebView wv) {
        for (Looper l : ShadowLooper.getAllLoopers()) shadowOf(l).idle();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(wv).getLastEvaluatedJavascript();
    }

    private TestApp() {}
}
