package app.belterix;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import java.util.Map;

/**
 * Telecom link for incoming PA SIN GA calls. Reports a pushed call to Telecom as a self-managed
 * call, and is the ConnectionService that Telecom then asks for the ringing connection.
 */
public class BelterixTelecom extends ConnectionService {

    private static final String ACCOUNT_ID = "belterix";

    /** Registers the app's self-managed account and hands the push data to Telecom. */
    static void reportIncoming(Context ctx, Map<String, String> data) {
        // Self-managed calls exist from Android 8.0 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        TelecomManager tm = (TelecomManager) ctx.getSystemService(Context.TELECOM_SERVICE);
        PhoneAccountHandle handle =
            new PhoneAccountHandle(new ComponentName(ctx, BelterixTelecom.class), ACCOUNT_ID);
        tm.registerPhoneAccount(PhoneAccount.builder(handle, "PA SIN GA")
            .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
            .build());

        Bundle call = new Bundle();
        for (Map.Entry<String, String> e : data.entrySet()) {
            call.putString(e.getKey(), e.getValue());
        }
        Bundle extras = new Bundle();
        extras.putBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, call);
        tm.addNewIncomingCall(handle, extras);
    }

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle account, ConnectionRequest request) {
        // Telecom hands the incoming-call extras as the request's extras; a host that hands the
        // whole bundle given to addNewIncomingCall keeps them under EXTRA_INCOMING_CALL_EXTRAS.
        Bundle extras = request.getExtras();
        Bundle call = extras.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS);
        final Bundle data = (call != null) ? call : extras;

        Connection c = new Connection() {
            // onAnswer() lands here too, with an audio-only video state.
            @Override
            public void onAnswer(int videoState) {
                setActive();
                // Same as the ring notification's tap: MainActivity with the call payload.
                Intent open = new Intent(BelterixTelecom.this, MainActivity.class);
                open.setAction("app.belterix.INCOMING_CALL");
                open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                open.putExtras(data);
                startActivity(open);
            }

            @Override public void onReject() { end(DisconnectCause.REJECTED); }
            @Override public void onDisconnect() { end(DisconnectCause.LOCAL); }
            @Override public void onAbort() { end(DisconnectCause.CANCELED); }

            private void end(int cause) {
                setDisconnected(new DisconnectCause(cause));
                destroy();
            }
        };
        c.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
        c.setCallerDisplayName(data.getString("title"), TelecomManager.PRESENTATION_ALLOWED);
        c.setRinging();
        return c;
    }
}
