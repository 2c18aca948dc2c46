/*
 * Routes call audio on Android and keeps the process alive during a call. start puts the
 * AudioManager into communication mode, takes voice-communication focus, registers device
 * callbacks, picks an output and starts CallService in the foreground; stop undoes each step.
 * Every routing decision goes through applyRoute, which uses the communication-device API on
 * Android 12+ and speakerphone/SCO toggles below it. Each decision is reported through setRoute,
 * which calls a JavaScript hook in the attached WebView only when the route name changes. All
 * callers share the single INSTANCE, and state is guarded by the object's monitor; setSpeaker has
 * no effect until start has run.
 */
package app.belterix;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.util.List;

/**
 * Owns native (Android) call-audio routing for PA SIN GA.
 *
 * Puts the device into {@code MODE_IN_COMMUNICATION}, switches between
 * earpiece / speaker / Bluetooth (SCO) / wired headset, and tells the
 * webview which route is active so the controls can reflect it. It also
 * starts a foreground service while a call is active.
 *
 * Singleton, so all callers share the same state.
 */
public class CallAudioManager {
    /**
     * Created eagerly, so get() never returns null and needs no locking.
     */
    private static final CallAudioManager INSTANCE = new CallAudioManager();
    public static CallAudioManager get() { return INSTANCE; }

    /**
     * Focus changes, device callbacks and communication-device changes are all delivered on the
     * main looper through this handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because attachWebView is not synchronized, while setRoute reads the field under the
     * lock.
     */
    private volatile WebView webView;
    private Context appContext;
    private AudioManager audioManager;

    private boolean active = false;
    private boolean video = false;
    /**
     * manual and speakerWanted survive repeated start calls during one call, and are reset only
     * when a call begins from the inactive state.
     */
    private boolean manual = false;       // user explicitly picked a route
    private boolean speakerWanted = false; // route to use when manual
    /**
     * Last reported route name; setRoute compares against it. Because it starts as "earpiece", a
     * first earpiece decision sends nothing to the WebView.
     */
    private String route = "earpiece";

    private AudioFocusRequest focusRequest;
    private final AudioManager.OnAudioFocusChangeListener focusListener = focus -> { };
    private AudioDeviceCallback deviceCallback;
    private AudioManager.OnCommunicationDeviceChangedListener deviceListener;

    public void attachWebView(WebView wv) { this.webView = wv; }

    public synchronized boolean isActive() { return active; }
    public synchronized boolean isVideo() { return video; }

    /**
     * May be called again while active, for example to switch to video; in that case the user's
     * manual choice is kept and only the video flag is refreshed.
     */
    public synchronized void start(Context ctx, boolean isVideo) {
        try {
            this.appContext = ctx.getApplicationContext();
            if (audioManager == null) {
                audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
            }
            // Without the audio service the method returns before active is set, so stop and
            // applyRoute stay no-ops.
            if (audioManager == null) return;
            this.video = isVideo;
            if (!active) {
                manual = false;
                speakerWanted = false;
            }
            // Set before applyRoute, which returns immediately while active is false.
            active = true;
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            requestFocus();
            registerCallbacks();
            applyRoute();
            startKeepAlive();
        } catch (Exception ignored) {}
    }

    public synchronized void stop() {
        if (!active) return;
        // Cleared first so that any device callback or listener that runs during teardown sees the
        // call as inactive and does not reroute.
        active = false;
        try { unregisterCallbacks(); } catch (Exception ignored) {}
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audioManager.clearCommunicationDevice();
            } else {
                audioManager.setSpeakerphoneOn(false);
                scoOff();
            }
        } catch (Exception ignored) {}
        try { audioManager.setMode(AudioManager.MODE_NORMAL); } catch (Exception ignored) {}
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) {
                audioManager.abandonAudioFocusRequest(focusRequest);
            } else {
                audioManager.abandonAudioFocus(focusListener);
            }
        } catch (Exception ignored) {}
        // Dropped so the next start builds a fresh focus request.
        focusRequest = null;
        try {
            // Stopping CallService triggers its onDestroy, which removes the ongoing notification.
            appContext.stopService(new Intent(appContext, CallService.class));
        } catch (Exception ignored) {}
    }

    /**
     * Once called, routing stays manual until the next fresh start: setSpeaker(false) forces the
     * earpiece unless an external device is present, instead of returning to the video default.
     */
    public synchronized void setSpeaker(boolean on) {
        manual = true;
        speakerWanted = on;
        applyRoute();
    }

    private synchronized void applyRoute() {
        if (audioManager == null || !active) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                applyRouteModern();
            } else {
                applyRouteLegacy();
            }
        } catch (Exception ignored) {}
    }

    /**
     * The external device is the first headset-type entry in list order, while speaker and
     * earpiece keep the last match of their type. Priority is explicit speaker, then external
     * device, then manual earpiece, then the video speaker, then the earpiece. For example, a
     * video call with a wired headset and no manual pick goes to the headset.
     */
    private void applyRouteModern() {
        List<AudioDeviceInfo> devs = audioManager.getAvailableCommunicationDevices();
        AudioDeviceInfo external = null, spk = null, ear = null;
        for (AudioDeviceInfo d : devs) {
            int t = d.getType();
            if (external == null && (t == AudioDeviceInfo.TYPE_WIRED_HEADSET
                    || t == AudioDeviceInfo.TYPE_USB_HEADSET
                    || t == AudioDeviceInfo.TYPE_BLE_HEADSET
                    || t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO)) external = d;
            if (t == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) spk = d;
            if (t == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) ear = d;
        }

        AudioDeviceInfo pick = null;
        String reported;
        if (manual && speakerWanted) {
            pick = spk; reported = "speaker";
        } else if (external != null) {
            pick = external; reported = routeName(external.getType());
        } else if (manual) {
            pick = ear; reported = "earpiece";
        } else if (video) {
            pick = spk; reported = "speaker";
        } else {
            pick = ear; reported = "earpiece";
        }
        if (pick != null) audioManager.setCommunicationDevice(pick);
        setRoute(reported);
    }

    @SuppressWarnings("deprecation")
    private void applyRouteLegacy() {
        // Unlike the modern path, a wired headset wins over Bluetooth here, and Bluetooth is
        // detected by an SCO output being listed.
        boolean headset = audioManager.isWiredHeadsetOn();
        boolean btAvail = false;
        try {
            // A Bluetooth SCO output is listed only while a headset is connected.
            for (AudioDeviceInfo d : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                if (d.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) btAvail = true;
            }
        } catch (Exception ignored) {}

        if (manual && speakerWanted) {
            audioManager.setSpeakerphoneOn(true);
            scoOff();
            setRoute("speaker");
        } else if (headset) {
            audioManager.setSpeakerphoneOn(false);
            scoOff();
            setRoute("headset");
        } else if (btAvail) {
            audioManager.setSpeakerphoneOn(false);
            scoOn();
            setRoute("bluetooth");
        } else if (manual) {
            audioManager.setSpeakerphoneOn(false);
            scoOff();
            setRoute("earpiece");
        } else if (video) {
            audioManager.setSpeakerphoneOn(true);
            setRoute("speaker");
        } else {
            audioManager.setSpeakerphoneOn(false);
            setRoute("earpiece");
        }
    }

    @SuppressWarnings("deprecation")
    private void scoOn() {
        try {
            // The state check avoids restarting SCO when it is already on, because applyRoute runs
            // again on every device change.
            if (!audioManager.isBluetoothScoOn()) {
                audioManager.startBluetoothSco();
                audioManager.setBluetoothScoOn(true);
            }
        } catch (Exception ignored) {}
    }

    @SuppressWarnings("deprecation")
    private void scoOff() {
        try {
            if (audioManager.isBluetoothScoOn()) {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Both classic SCO and BLE headsets map to "bluetooth", and any unlisted type maps to
     * "earpiece".
     */
    private static String routeName(int type) {
        if (type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                || type == AudioDeviceInfo.TYPE_BLE_HEADSET) return "bluetooth";
        if (type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) return "speaker";
        if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                || type == AudioDeviceInfo.TYPE_USB_HEADSET) return "headset";
        return "earpiece";
    }

    private void setRoute(String r) {
        // A null name is stored but never sent, so the next non-null route is always reported.
        if (r == null || r.equals(route)) { route = r; return; }
        route = r;
        final WebView wv = webView;
        if (wv == null) return;
        // Posted so the script runs on the WebView's thread; the script first checks that the page
        // defines the hook.
        wv.post(() -> {
            try {
                wv.evaluateJavascript(
                        "window.psgAudioRoute&&window.psgAudioRoute('" + r + "')", null);
            } catch (Exception ignored) {}
        });
    }

    /**
     * The request is built once and reused, so the same object can later be passed to
     * abandonAudioFocusRequest.
     */
    private void requestFocus() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (focusRequest == null) {
                    focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                    .build())
                            .setOnAudioFocusChangeListener(focusListener, mainHandler)
                            .build();
                }
                audioManager.requestAudioFocus(focusRequest);
            } else {
                audioManager.requestAudioFocus(focusListener,
                        AudioManager.STREAM_VOICE_CALL,
                        AudioManager.AUDIOFOCUS_GAIN);
            }
        } catch (Exception ignored) {}
    }

    /**
     * The null checks make registration happen once per call, even though start can run several
     * times.
     */
    private void registerCallbacks() {
        if (deviceCallback == null) {
            deviceCallback = new AudioDeviceCallback() {
                @Override public void onAudioDevicesAdded(AudioDeviceInfo[] added) { applyRoute(); }
                @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) { applyRoute(); }
            };
            try { audioManager.registerAudioDeviceCallback(deviceCallback, mainHandler); } catch (Exception ignored) {}
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && deviceListener == null) {
            // Reports the device the system actually selected, which can differ from the one
            // applyRoute asked for. It takes the lock because it runs on the main thread, outside
            // the synchronized methods.
            deviceListener = device -> {
                synchronized (CallAudioManager.this) {
                    if (device == null || !active) return;
                    setRoute(routeName(device.getType()));
                }
            };
            try {
                audioManager.addOnCommunicationDeviceChangedListener(r -> mainHandler.post(r), deviceListener);
            } catch (Exception ignored) {}
        }
    }

    private void unregisterCallbacks() {
        if (deviceCallback != null) {
            try { audioManager.unregisterAudioDeviceCallback(deviceCallback); } catch (Exception ignored) {}
            deviceCallback = null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && deviceListener != null) {
            try { audioManager.removeOnCommunicationDeviceChangedListener(deviceListener); } catch (Exception ignored) {}
            deviceListener = null;
        }
    }

    /**
     * On Android 8+ a service started with startForegroundService must call startForeground soon
     * afterwards, which CallService does in onStartCommand.
     */
    private void startKeepAlive() {
        try {
            Intent i = new Intent(appContext, CallService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                appContext.startForegroundService(i);
            } else {
                appContext.startService(i);
            }
        } catch (Exception ignored) {}
    }
}
