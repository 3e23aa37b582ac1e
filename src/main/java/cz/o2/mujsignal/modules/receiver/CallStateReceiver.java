/*
 * Turns call broadcasts into a start of CallDiagService. The intent passes on the event name, the
 * incoming and outgoing numbers, and, from Lollipop up, the disconnect cause and message. A new
 * outgoing call maps straight to INIT_OUTGOING_CALL, and any other action is mapped from the phone
 * state extra. The static mLastEvent field is shared by all instances in the process and
 * suppresses an event that repeats the one just before it.
 */
package cz.o2.mujsignal.modules.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;

import cz.o2.mujsignal.services.CallDiagService;
import cz.o2.mujsignal.utils.LogUtil;
import cz.o2.mujsignal.utils.call.Call;

@SuppressWarnings("deprecation")
public class CallStateReceiver extends TermsAwareBroadcastReceiver {

    /**
     * Lives only as long as the process, so the first event after a process restart always passes.
     */
    private static Call.CallEvent mLastEvent = null;

    public static final String EXTRA_EVENT = "CallEvent";
    public static final String EXTRA_OUTGOING_NUMBER = "OutgoingNumber";
    public static final String EXTRA_INCOMING_NUMBER = "IncomingNumber";
    public static final String EXTRA_DISCONNECT_CAUSE = "DisconnectCause";
    public static final String EXTRA_DISCONNECT_MESSAGE = "DisconnectMessage";

    @Override
    public void onHandleBroadcast(Context context, Intent intent) {

        Call.CallEvent callEvent = getEvent(intent);
        String incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        String outgoingNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        String disconnectCause = null;
        String disconnectMessage = null;

        // Below API 21 both disconnect values stay null and are left out of the service intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            disconnectCause = intent.getStringExtra("android.telecom.extra.CALL_DISCONNECT_CAUSE");
            disconnectMessage = intent.getStringExtra("android.telecom.extra.CALL_DISCONNECT_MESSAGE");

            LogUtil.w(String.valueOf(disconnectCause));
        }


        // When callEvent is null, we do not ignore the event
        if (callEvent != null && callEvent.equals(mLastEvent)) {
            // Avoid processing the same event twice in a row
            return;
        }
        // A null event also resets this field. So RINGING, null, RINGING forwards all three
        // events, while RINGING, RINGING forwards only the first.
        mLastEvent = callEvent;

        Intent i = new Intent(context, CallDiagService.class);
        // Either number may be null, and it is put in regardless. The event and disconnect extras,
        // by contrast, are added only when present.
        i.putExtra(EXTRA_INCOMING_NUMBER, incomingNumber);
        i.putExtra(EXTRA_OUTGOING_NUMBER, outgoingNumber);

        if (callEvent != null) {
            i.putExtra(EXTRA_EVENT, callEvent.toString());
        }

        if (disconnectCause != null) {
            i.putExtra(EXTRA_DISCONNECT_CAUSE, disconnectCause);
        }

        if (disconnectMessage != null) {
            i.putExtra(EXTRA_DISCONNECT_MESSAGE, disconnectMessage);
        }

        context.startService(i);
    }

    /**
     * Any action other than a new outgoing call is mapped from the TelephonyManager state extra by
     * Call.getEvent. The caller null-checks the result.
     */
    protected Call.CallEvent getEvent(Intent intent) {
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            return Call.CallEvent.INIT_OUTGOING_CALL;
        } else {
            return Call.getEvent(intent.getStringExtra(TelephonyManager.EXTRA_STATE));
        }
    }
}
