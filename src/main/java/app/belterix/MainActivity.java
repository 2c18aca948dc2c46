package app.belterix;

import com.getcapacitor.BridgeActivity;

/**
 * The Capacitor activity that shows the PA SIN GA web app.
 */
public class MainActivity extends BridgeActivity {

    /** True while the activity is resumed. CallMessagingService reads it to decide whether to ring. */
    public static volatile boolean psgForeground = false;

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
}
