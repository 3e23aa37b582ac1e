package cz.o2.mujsignal.utils.call;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import cz.o2.mujsignal.utils.device.DeviceInfoProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class Call {

    public enum CallType {
        INCOMING,
        OUTGOING,
        MISSED,
        VOICEMAIL
    }

    /**
     * capsule of all states faced during a phone call
     * when there is no state change, Intent actions are sent
     * actually just a copy of all Intent actions that occur during a phone call
     *
     */
    public enum CallEvent {
        INIT_OUTGOING_CALL, // send when user starts an outgoing call

        RINGING,            // the incoming call is started, at this point user has to accept/reject the call

        OFFHOOK,            // call has been accepted or initiated

        IDLE,               // call ended

        /**
         * following events are real changes in call state in CallExtraInfo
         */
        CREATED,
        SET_CONNECTING,
        BIND_CS,
        CS_BOUND,
        START_CONNECTION,
        SET_RINGING,        // the incoming call is in process
        REQUEST_ACCEPT,     // the user or telecom request answering the call
        SET_DIALING,
        SET_ACTIVE,
        REQUEST_DISCONNECT, // means the request of hanging-up has been sent
        SET_DISCONNECTING,  // means the call is disconnecting after the local decision to do that
        SET_DISCONNECTED,   // means the call is disconnected from the cellular network
        DESTROYED           // means the API call is released after a short idle status period
    }

    public long ID = -1;
    public final long TIMESTAMP;                          // event timestamp
    public final String CALLING_PARTY;                    // phone number of calling party
    public final String CALLED_PARTY;                     // phone number of called party
    public final long DURATION;
    public final long DATA_USAGE;
    public final CallType TYPE;
    protected Context mContext;
    protected Location mLocation;

    /**
     * Builds a call from given values; data usage is always -1 here and no context or location is
     * set.
     */
    public Call(long timestamp, long duration, String callingParty, String calledParty, CallType type) {
        TIMESTAMP = timestamp;
        CALLING_PARTY = callingParty;
        CALLED_PARTY = calledParty;
        DURATION = duration;
        DATA_USAGE = -1;
        this.TYPE = type;
    }

    /**
     * Loads the call log row with this id; if it is missing, timestamp, duration and data usage
     * are -1 and numbers and type are null.
     */
    public Call(Context context, long callId, Location location) {
        mContext = context;
        mLocation = location;
        ID = callId;

        String[] strFields = {
                CallLog.Calls.NUMBER,
                CallLog.Calls.DURATION,
                CallLog.Calls.DATE,
                CallLog.Calls.TYPE,
                CallLog.Calls.DATA_USAGE,
                CallLog.Calls.CACHED_FORMATTED_NUMBER, // may be null
        };

        Cursor callCursor = mContext.getContentResolver().
                query(CallLog.Calls.CONTENT_URI,
                        strFields,
                        "_id=?",
                        new String[]{String.valueOf(ID)},
                        null);
        // A null or empty cursor leaves the call in its not-found state, in which toJson throws on
        // the null type.
        if ((callCursor == null ) || (callCursor.getCount() < 1)) {
            TIMESTAMP = -1;
            CALLING_PARTY = null;
            CALLED_PARTY = null;
            DURATION = -1;
            DATA_USAGE = -1;
            TYPE = null;
        } else {
            callCursor.moveToFirst();

            // Column indexes follow the order of strFields: 0 number, 1 duration, 2 date, 3 type,
            // 4 data usage, 5 formatted number.
            this.DURATION = callCursor.getLong(1);
            this.TIMESTAMP = callCursor.getLong(2);
            this.DATA_USAGE = callCursor.getLong(4);

            int type = callCursor.getInt(3);
            String number = callCursor.getString(5); // formatted number (may be null)
            // Prefers the formatted number and falls back to the raw number when it is null or
            // empty.
            if ((number == null) || (number.equals("")))
                number = callCursor.getString(0); // fallback to standard NUMBER in case of missing formatted number
            // The device's own number fills the other party: the called party for incoming calls,
            // the calling party for outgoing ones.
            if (type == CallLog.Calls.OUTGOING_TYPE) {
                this.TYPE = CallType.OUTGOING;
                this.CALLED_PARTY = number;
                this.CALLING_PARTY = DeviceInfoProvider.getMsisdn(context);
            } else if (type == CallLog.Calls.INCOMING_TYPE) {
                this.TYPE = CallType.INCOMING;
                this.CALLED_PARTY = DeviceInfoProvider.getMsisdn(context);
                this.CALLING_PARTY = number;
            } else {
                this.TYPE = CallType.MISSED;
                this.CALLED_PARTY = DeviceInfoProvider.getMsisdn(context);
                this.CALLING_PARTY = number;
            }
        }
        if (callCursor != null) callCursor.close();
    }

    public Call(Context context, long callId){
        this(context, callId, null);
    }

    public void setLocation(Location location){
        mLocation = location;
    }

    public Location getLocation(){
        return mLocation;
    }

    /**
     * Returns null if building the JSON fails; toString then throws on that null.
     */
    public JSONObject toJson(){
        JSONObject o = new JSONObject();
        try {
            o.put("id", ID);
            o.put("timestamp", TIMESTAMP);
            o.put("callingParty", CALLING_PARTY);
            o.put("calledParty", CALLED_PARTY);
            o.put("duration", DURATION);
            o.put("dataUsage", DATA_USAGE);
            o.put("type", TYPE.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            o = null;
        }
        return o;
    }

    @Override
    public String toString(){
        JSONObject o = toJson();
        return o.toString();
    }

    /**
     * Maps a TelephonyManager extra state to RINGING, OFFHOOK or IDLE; any other value, null
     * included, gives null.
     */
    public static CallEvent getEvent(String telephonyState) {
        return (TelephonyManager.EXTRA_STATE_RINGING.equals(telephonyState) ? CallEvent.RINGING :
                ( TelephonyManager.EXTRA_STATE_OFFHOOK.equals(telephonyState) ? CallEvent.OFFHOOK :
                        ( TelephonyManager.EXTRA_STATE_IDLE.equals(telephonyState) ? CallEvent.IDLE :
                                null )));
    }

}
