/*
 * Drives call audio the way the page does, through the psgAudio interface object taken from the
 * launched activity's web view, and checks the resulting AudioManager state, the route the page is
 * told about and the CallService a start launches. Before each test MainActivity is launched and
 * the AudioManager that CallAudioManager holds is given an earpiece and a speaker as the only
 * communication devices; after each test page.stop() ends any call, because CallAudioManager is
 * one object for the whole process. Route reports are read with TestApp.settle, which runs pending
 * loopers and returns only the last script evaluated in the web view.
 */
package app.belterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.webkit.WebView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

/** Call audio as the page drives it through window.psgAudio. */
@RunWith(RobolectricTestRunner.class)
public class CallAudioTest {

    /**
     * The same device objects are put in the available list and compared against
     * getCommunicationDevice, so they are built once per test instance.
     */
    private final AudioDeviceInfo earpiece = device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE);
    private final AudioDeviceInfo speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER);
    private final Application app = RuntimeEnvironment.getApplication();
    private WebView web;
    private MainActivity.AudioBridge page;
    private AudioManager audio;

    /**
     * Only the type is set; the route names the tests expect ("earpiece", "speaker", "headset",
     * "bluetooth") follow the device type.
     */
    private static AudioDeviceInfo device(int type) {
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }

    @Before
    public void launch() {
        // launch() runs the activity through setup, so onCreate has already attached the web view
        // and added psgAudio.
        web = TestApp.launch().get().getBridge().getWebView();
        // The bridge object is fetched from the shadow web view, so calls reach the same
        // AudioBridge instance the page would use.
        page = (MainActivity.AudioBridge) shadowOf(web).getJavascriptInterface("psgAudio");
        // CallAudioManager keeps the AudioManager of the first application it was given for the
        // whole process, while Robolectric makes a new application for each test.
        AudioManager kept = ReflectionHelpers.getField(CallAudioManager.get(), "audioManager");
        // The application's own AudioManager is used only when CallAudioManager holds none yet;
        // otherwise stubbing another instance would have no effect on routing.
        audio = (kept != null) ? kept : (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // With only earpiece and speaker listed, headset or Bluetooth routes appear only when a
        // test adds them.
        shadowOf(audio).setAvailableCommunicationDevices(Arrays.asList(earpiece, speaker));
    }

    @After
    public void hangUp() {
        // Leaves no call active for the next test; the last test also shows a second stop is
        // harmless.
        page.stop();
    }

    private void assertRoute(String route) {
        // The expected script passes the route as a quoted string and calls window.psgAudioRoute
        // only if the page defines it.
        assertEquals("window.psgAudioRoute&&window.psgAudioRoute('" + route + "')", TestApp.settle(web));
    }

    /** The CallService that the started intent creates, as the system would run it. */
    private ServiceController<CallService> startedCallService() {
        // Peeks the service intent the start queued, leaving it in the queue.
        Intent started = shadowOf(app).peekNextStartedService();
        assertEquals(CallService.class.getName(), started.getComponent().getClassName());
        // Builds the service from that exact intent and runs create then startCommand with startId
        // 1, as the system would for a first start.
        return Robolectric.buildService(CallService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void startRoutesTheCallAndKeepsItInTheForeground() {
        // A route is reported when it changes: a video call first leaves it on the speaker.
        page.start(true);
        page.stop();
        page.start(false);
        // An audio-only start should put the mode in communication, request focus and route to the
        // earpiece.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertNotNull(shadowOf(audio).getLastAudioFocusRequest());
        assertEquals(earpiece, audio.getCommunicationDevice());
        assertRoute("earpiece");

        // The foreground notification should use NOTIF_ID, the app's status icon and a content
        // intent opening MainActivity.
        CallService svc = startedCallService().get();
        Notification n = shadowOf(svc).getLastForegroundNotification();
        assertEquals(CallService.NOTIF_ID, shadowOf(svc).getLastForegroundNotificationId());
        assertEquals(R.drawable.ic_stat_belterix, n.getSmallIcon().getResId());
        assertEquals("Call in progress", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(),
            shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        // A second start with video during an active call moves the route to the speaker without a
        // stop in between.
        page.start(true);
        assertEquals(speaker, audio.getCommunicationDevice());
        assertRoute("speaker");
    }

    @Test
    public void speakerChoiceIsAppliedAndKeptWhileTheCallGoesOn() {
        page.start(false);
        page.setSpeaker(true);
        assertEquals(speaker, audio.getCommunicationDevice());
        assertRoute("speaker");
        page.setSpeaker(false);
        assertRoute("earpiece");
        // After an explicit setSpeaker(false), a video start stays on the earpiece instead of
        // taking the video default.
        page.start(true);
        assertEquals(earpiece, audio.getCommunicationDevice());
    }

    @Test
    public void deviceChangesAreRoutedAndTheSystemChoiceIsReported() {
        page.start(true);
        AudioDeviceInfo headset = device(AudioDeviceInfo.TYPE_WIRED_HEADSET);
        // Adding with notification on fires the device callbacks; the headset is expected to win
        // over the speaker.
        shadowOf(audio).addAvailableCommunicationDevice(headset, true);
        assertRoute("headset");
        assertEquals(headset, audio.getCommunicationDevice());

        // The system picking a device on its own is still reported, even though that Bluetooth
        // device is not in the available list.
        shadowOf(audio).callOnCommunicationDeviceChangedListeners(device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO));
        assertRoute("bluetooth");

        shadowOf(audio).removeAvailableCommunicationDevice(headset, true);
        // With the headset gone, this video call falls back to the speaker.
        assertRoute("speaker");
    }

    @Test
    public void beforeAndroid12BluetoothIsUsedOnlyWithAHeadsetConnected() {
        int sdk = Build.VERSION.SDK_INT;
        // Forces the pre-Android 12 path; the finally block restores SDK_INT so later tests see
        // the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        try {
            // Nearly every device can do SCO off a call, headset or not.
            shadowOf(audio).setIsBluetoothScoAvailableOffCall(true);
            page.start(true);
            // SCO availability alone is not enough: with no Bluetooth output present the call
            // stays on speakerphone and SCO stays off.
            assertTrue(audio.isSpeakerphoneOn());
            assertFalse(audio.isBluetoothScoOn());

            // A Bluetooth SCO output appearing switches to SCO and turns speakerphone off.
            shadowOf(audio).addOutputDevice(device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO), true);
            assertRoute("bluetooth");
            assertTrue(audio.isBluetoothScoOn());
            assertFalse(audio.isSpeakerphoneOn());
            page.stop();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void stopEndsTheCallOnceAndLeavesNothingRouted() {
        page.start(false);
        // The exact focus request object is kept so its release can be checked with assertSame.
        AudioFocusRequest focus = shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest;
        ServiceController<CallService> svc = startedCallService();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(CallService.NOTIF_ID));

        page.stop();
        assertFalse(page.isActive());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertNull(audio.getCommunicationDevice());
        assertSame(focus, shadowOf(audio).getLastAbandonedAudioFocusRequest());
        // stop should ask to stop CallService; destroying it here stands in for the system and
        // removes the notification.
        assertEquals(CallService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        svc.destroy();
        assertNull(shadowOf(nm).getNotification(CallService.NOTIF_ID));

        // A stop after the call has ended must stop no service again, and setSpeaker must neither
        // route nor report, so the last script stays unchanged.
        String reported = TestApp.settle(web);
        page.stop();
        assertNull(shadowOf(app).getNextStoppedService());
        page.setSpeaker(true);
        assertNull(audio.getCommunicationDevice());
        assertEquals(reported, TestApp.settle(web));
    }
}
