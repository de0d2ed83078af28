/*
 * Listens for phone broadcasts and, on the first one, registers one process-wide call state
 * listener with the telephony service. When a call starts ringing, the listener schedules the
 * incoming caller screen to open half a second later, passing the number and state, if the
 * settings are enabled then. If the call goes idle first, the pending launch is cancelled, so a
 * very short ring shows nothing.
 */
package lotus.studio.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import lotus.studio.utils.CallerIdSettings;
import lotus.studio.pipcallerid.IncomingCallerScreenActivity;

public class CallReceiver extends BroadcastReceiver {

    TelephonyManager telephonyManager;
    Context context;
    CallerIdSettings settings;
    // One listener for the process, kept once registered: several broadcasts arrive for each call.
    private static CallStateListener registeredListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        settings = CallerIdSettings.getInstance(this.context);

        try {
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // Later broadcasts return here, so no second listener is added and each state change
            // is handled once.
            if (registeredListener != null) {
                return;
            }

            // Create a new phone state listener
            CallStateListener phoneStateListener = new CallStateListener();

            // Register the listener with the telephony manager
            telephonyManager.listen(phoneStateListener,
                    PhoneStateListener.LISTEN_CALL_STATE);
            registeredListener = phoneStateListener;
        } catch (Exception e) {
            // Failures are only logged; since registeredListener stays null, the next broadcast
            // tries to register again.
            Log.e("Phone Receive Error", " " + e);
        }

    }

    /**
     * As an inner class it keeps the context and settings of the receiver that registered it, not
     * those of later broadcasts.
     */
    private class CallStateListener extends PhoneStateListener {
        // Kept across callbacks so a pending launch can be cancelled when the call ends
        private final Handler h = new Handler();
        /**
         * Set on ringing and cleared on idle; it may still hold a launch that already ran, and
         * removing that does nothing.
         */
        private Runnable pendingLaunch;

        @Override
        public void onCallStateChanged(final int state, final String incomingNumber) {
            final Runnable launchRunnable = new Runnable() {
                @Override
                public void run() {
                    if (state == TelephonyManager.CALL_STATE_RINGING) {
                        //enable dialog if it's not disabled from setting
                        if (settings.isEnabled()) {
                            Intent callerIntent = new Intent(context, IncomingCallerScreenActivity.class);
                            callerIntent.putExtra("incomingnumber", incomingNumber);
                            callerIntent.putExtra("state", state);
                            // Needed because the context here is not an activity.
                            callerIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(callerIntent);
                        }
                    }
                }
            };
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                pendingLaunch = launchRunnable;
                // A ring that turns idle after 300 ms is removed before this runs, so no screen
                // opens.
                h.postDelayed(launchRunnable, 500);
            }
            if (state == TelephonyManager.CALL_STATE_IDLE) {
                if (pendingLaunch != null) {
                    h.removeCallbacks(pendingLaunch);
                    pendingLaunch = null;
                }
            }
        }
    }

}
