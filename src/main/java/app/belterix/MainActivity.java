package app.belterix;

import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;

/**
 * The Capacitor activity that shows the PA SIN GA web app. Its web view is attached to
 * CallAudioManager, and the page reaches call audio through the psgAudio interface.
 */
public class MainActivity extends BridgeActivity {

    /** True while the activity is resumed. CallMessagingService reads it to decide whether to ring. */
    public static volatile boolean psgForeground = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Capacitor leaves the bridge unset when no web view can be shown.
        if (bridge == null) return;
        WebView wv = bridge.getWebView();
        CallAudioManager.get().attachWebView(wv);
        wv.addJavascriptInterface(new AudioBridge(), "psgAudio");
    }

    @Override
    public void onResume() {
        super.onResume();
        psgForeground = true;
    }

    @Override
    public void onPause() {
        psgForeground = false;
        super.onPause();
    }

    /** window.psgAudio in the page. */
    class AudioBridge {
        @JavascriptInterface public void start(boolean video) { CallAudioManager.get().start(MainActivity.this, video); }
        @JavascriptInterface public void stop() { CallAudioManager.get().stop(); }
        @JavascriptInterface public void setSpeaker(boolean on) { CallAudioManager.get().setSpeaker(on); }
        @JavascriptInterface public boolean isActive() { return CallAudioManager.get().isActive(); }
        @JavascriptInterface public boolean isVideo() { return CallAudioManager.get().isVideo(); }
    }
}
