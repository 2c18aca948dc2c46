/*
 * Delivers call pushes through the app's FCM service while MainActivity counts as in the
 * background, then checks the two ways the call surfaces: an incoming call reported to Telecom
 * with the push data under EXTRA_INCOMING_CALL_EXTRAS, and a ringing notification. The last test
 * also plays Telecom's side, letting the shadow ask BelterixTelecom for the connection and then
 * answering or rejecting it.
 */
package app.belterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.TelecomManager;
import android.telecom.VideoProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelecomManager;

/** Call pushes that arrive while the app is in the background. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built from this test's application, which Robolectric makes new for each test, so
     * incoming-call records do not carry over.
     */
    private final ShadowTelecomManager telecom =
        shadowOf((TelecomManager) app.getSystemService(Context.TELECOM_SERVICE));
    private final NotificationManager nm =
        (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void appInBackground() {
        // psgForeground is static and shared by all tests; clearing it makes every delivery here
        // take the background path.
        MainActivity.psgForeground = false;
    }

    @Test
    public void aCallIsReportedToTelecomAndRings() {
        // After the message id come key/value pairs: kind=call, call=c1, title=Ana, body=video.
        TestApp.deliver("m1", "kind", "call", "call", "c1", "title", "Ana", "body", "video");

        ShadowTelecomManager.IncomingCallRecord call = telecom.getOnlyIncomingCall();
        assertEquals(BelterixTelecom.class.getName(), call.phoneAccount.getComponentName().getClassName());
        assertEquals("c1", call.extras.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS).getString("call"));

        // The ring's notification id is the hash of the call id, so "c1" always maps to the same
        // notification.
        Notification ring = shadowOf(nm).getNotification("c1".hashCode());
        assertEquals("calls", ring.getChannelId());
        assertEquals("Ana", ring.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("video", ring.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(60_000L, ring.getTimeoutAfter());
        // The full-screen intent carries the FCM message id under google.message_id besides the
        // data fields.
        Intent open = shadowOf(ring.fullScreenIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("app.belterix.INCOMING_CALL", open.getAction());
        assertEquals("m1", open.getStringExtra("google.message_id"));
        assertEquals("c1", open.getStringExtra("call"));
    }

    @Test
    public void theRingFallsBackToTheDefaultTitleAndId() {
        TestApp.deliver("m2", "kind", "call");
        // With no call id or tag the id falls back to 9001 and the title to the default.
        Notification ring = shadowOf(nm).getNotification(9001);
        assertEquals("Llamada entrante", ring.extras.getString(Notification.EXTRA_TITLE));

        // With only a tag, the notification id is the tag's hash.
        TestApp.deliver("m3", "kind", "call", "tag", "t7");
        assertEquals("m3", shadowOf(shadowOf(nm).getNotification("t7".hashCode()).contentIntent)
            .getSavedIntent().getStringExtra("google.message_id"));
    }

    @Test
    public void telecomRingsAConnectionThatOpensTheAppOnAnswer() {
        TestApp.deliver("m4", "kind", "call", "call", "c4", "title", "Ana");
        // allowIncomingCall makes the shadow request the connection from BelterixTelecom; it comes
        // back ringing with the push title as caller name.
        Connection answered = telecom.allowIncomingCall(telecom.getOnlyIncomingCall());
        assertEquals(Connection.STATE_RINGING, answered.getState());
        assertEquals("Ana", answered.getCallerDisplayName());

        // Answering should make the connection active and start MainActivity with the same action
        // and call payload as the ring's intent.
        answered.onAnswer(VideoProfile.STATE_AUDIO_ONLY);
        assertEquals(Connection.STATE_ACTIVE, answered.getState());
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("app.belterix.INCOMING_CALL", open.getAction());
        assertEquals("c4", open.getStringExtra("call"));

        TestApp.deliver("m5", "kind", "call", "call", "c5");
        // Two calls are recorded by now, so the newer one is picked with getLastIncomingCall.
        Connection rejected = telecom.allowIncomingCall(telecom.getLastIncomingCall());
        rejected.onReject();
        assertEquals(Connection.STATE_DISCONNECTED, rejected.getState());
        // A rejection should leave the connection disconnected with the REJECTED cause.
        assertEquals(DisconnectCause.REJECTED, rejected.getDisconnectCause().getCode());
    }
}
