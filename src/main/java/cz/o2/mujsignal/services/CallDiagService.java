/*
 * Tracks one phone call from the events the call-state receiver forwards, samples the radio
 * interface and location while the call is active, and at the end stores the call and may ask the
 * user for feedback. onStartCommand dispatches each intent: an outgoing-init or ringing event
 * creates the call row and records both numbers, OFFHOOK marks the start and registers telephony
 * and location listeners, and any other or missing event ends the call. While the call lasts,
 * every signal or cell callback saves a radio report and records distinct cell IDs, LACs and
 * network types. endCall compares these histories and other checks with thresholds looked up by
 * name, keeps the first feedback reason that fires, saves the call with its reports and may open
 * the feedback activity.
 */
package cz.o2.mujsignal.services;

import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.IBinder;
import android.provider.CallLog;
import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import cz.o2.mujsignal.R;
import cz.o2.mujsignal.activity.CallFeedbackActivity;
import cz.o2.mujsignal.modules.receiver.CallStateReceiver;
import cz.o2.mujsignal.utils.LogUtil;
import cz.o2.mujsignal.utils.PreferenceManager;
import cz.o2.mujsignal.utils.call.Call;
import cz.o2.mujsignal.utils.database.DatabaseClient;
import cz.o2.mujsignal.utils.device.DeviceInfoProvider;
import cz.o2.mujsignal.utils.device.NetworkInfoProvider;
import cz.o2.mujsignal.utils.location.CurrentLocationProvider;
import cz.o2.mujsignal.utils.radio.Cell;
import cz.o2.mujsignal.utils.radio.RadioInterfaceReport;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Call diagnostics is a background service continuously querying telephony manager (and thus effectivelly the radio
 * interface) for significant events. Examples include - too many cell handovers, dropped calls, suspicious location
 * area code changes etc.
 */
public class CallDiagService extends BaseService implements CurrentLocationProvider.CurrentLocationListener {

    /**
     * Created lazily in initTelephonyManager; a non-null value means callbacks were registered,
     * which onDestroy checks before unregistering.
     */
    protected CallStateListener mCallStateListener;
    protected TelephonyManager mTelephonyManager;

    // call
    protected Call.CallType mCallType;
    /**
     * Both numbers are normalized to their last nine characters; they stay null when the intent
     * carried no number.
     */
    protected String mCallingNumber = null;
    protected String mCalledNumber = null;
    /**
     * Stays zero until OFFHOOK; endCall treats zero as an unanswered call and sets it to the end
     * time, giving a duration of 0.
     */
    protected long mCallStarted;
    protected long mCallEnded;
    /**
     * Most accurate fix received so far, chosen in onLocationFound and stored with the call.
     */
    protected Location mLocation;

    protected CurrentLocationProvider mLocationProvider;

    /**
     * Read by name in onLocationFound: once the best fix is more accurate than 30
     * (Location.getAccuracy is in meters), updates stop.
     */
    public static final long MIN_LOCATION_ACCURACY = 30L;

    // thresholds, looked up by name through getLongConstant / getFloatConstant
    public static final long CALL_DURATION_MAX = 5400000L;
    public static final long CALL_DURATION_THRESHOLD_MAX = 30000L;
    public static final long CALL_DURATION_THRESHOLD_MIN = 5000L;
    /**
     * A call that touches 4 distinct cells requests TOO_MANY_HANDOVERS; 2 distinct LACs or 2
     * distinct non-LTE network types request their own reasons.
     */
    public static final long CELL_HANDOVER_THRESHOLD = 4L;
    /**
     * An outgoing call shorter than 10000 ms, including one never answered, requests
     * CALL_DURATION.
     */
    public static final long CSFB_CALL_SETUP = 10000L;
    public static final long LAC_HANDOVER_THRESHOLD = 2L;
    public static final long NETWORK_HANDOVER_THRESHOLD = 2L;
    /**
     * Used as 100 * 0.2 = 20, so nextInt(100) values 0 to 19 pick a call at random: 20 of 100
     * outcomes.
     */
    public static final float RANDOM_FEEDBACK_CHANCE = 0.2F;
    /**
     * The previous call must have ended no earlier than 30000 ms before this call started to count
     * as repeated.
     */
    public static final long REPEATED_CALL_THRESHOLD = 30000L;
    /**
     * Compared with the normalized signal strength on each signal callback; lower values request
     * SIGNAL_STRENGTH_DROP.
     */
    public static final long SIGNAL_STRENGTH_THRESHOLD = 10L;

    /**
     * Set on OFFHOOK; a non-outgoing call that ends with this still false is stored as MISSED and
     * gets no feedback.
     */
    protected boolean mCallAnswered = false;
    /**
     * Set together with feedbackReason by requestFeedback; only the first reason is kept.
     */
    protected boolean getFeedback = false;

    // infos
    protected ArrayList<Integer> mCellHistory = new ArrayList<>();
    protected ArrayList<Integer> mLacHistory = new ArrayList<>();
    protected ArrayList<Integer> mNetworkTypeHistory = new ArrayList<>();
    /**
     * Database IDs of every radio report saved during the call; closeCall links each one to
     * callId.
     */
    protected ArrayList<Long> mRadioReportIds = new ArrayList<>();

    public static final String PREFERENCE_DOMAIN = "Call";

    // Extras
    public static final String EXTRA_CALL_DIRECTION = "CallDirection";
    public static final String EXTRA_CALL_ID = "CallId";
    public static final String EXTRA_FEEDBACK_REASON = "FeedbackReason";


    /**
     * Row ID from DatabaseClient.newCall, set by the first init event; stays null if no init event
     * arrived.
     */
    protected Long callId;
    protected Call call;
    /**
     * Cached by getDb for radio reports; other methods open their own DatabaseClient.
     */
    protected DatabaseClient dbh;

    protected FeedbackReason feedbackReason;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Event strings are matched against the names of Call.CallEvent constants.
        String callEvent = intent.getStringExtra(CallStateReceiver.EXTRA_EVENT);

        String incomingNumber = intent.getStringExtra(CallStateReceiver.EXTRA_INCOMING_NUMBER);
        String outgoingNumber = intent.getStringExtra(CallStateReceiver.EXTRA_OUTGOING_NUMBER);

        // A start without an event ends the current call and stops the service.
        if (callEvent == null) {
            endCall();
            stopSelf();
        } else if (Call.CallEvent.INIT_OUTGOING_CALL.toString().equals(callEvent))
            initCall(Call.CallType.OUTGOING, incomingNumber, outgoingNumber);
        else if (Call.CallEvent.RINGING.toString().equals(callEvent))
            initCall(Call.CallType.INCOMING, incomingNumber, outgoingNumber);
        else if (Call.CallEvent.OFFHOOK.toString().equals(callEvent))
            startCall();
        else
            endCall();

        // The system will not restart this service with a null intent after killing it.
        return START_NOT_STICKY;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mCallStateListener != null)
            mTelephonyManager.listen(mCallStateListener, PhoneStateListener.LISTEN_NONE);
    }

    protected void initCall(Call.CallType callType, String incomingNumber, String outgoingNumber) {
        // Only the first init event of a call is used, so a repeated ringing event neither creates
        // a second row nor overwrites the numbers.
        if (mCallType == null) {
            mCallType = callType;
            callId = createCall();

            // Incoming: the other party is the calling number and the device's own number was
            // called; outgoing reverses this.
            if (Call.CallType.INCOMING.equals(callType)) {
                mCallingNumber = normalizeNumber(incomingNumber);
                mCalledNumber = normalizeNumber(DeviceInfoProvider.getMsisdn(getApplicationContext()));
            } else {
                mCallingNumber = normalizeNumber(DeviceInfoProvider.getMsisdn(getApplicationContext()));
                mCalledNumber = normalizeNumber(outgoingNumber);
            }
        }
    }

    /**
     * A repeated OFFHOOK resets the start time, while the guards in the called methods prevent
     * duplicate listeners or providers.
     */
    protected void startCall() {
        mCallStarted = System.currentTimeMillis();
        mCallAnswered = true;

        initTelephonyManager();
        getLocation();
    }

    protected void initTelephonyManager() {
        if (mCallStateListener == null) {
            mCallStateListener = new CallStateListener();
        }

        // Registered only once, asking for both signal-strength and cell-info callbacks in one
        // mask.
        if (mTelephonyManager == null) {
            mTelephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            mTelephonyManager.listen(mCallStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS |
                    PhoneStateListener.LISTEN_CELL_INFO);
        }
    }

    protected void getLocation() {
        // Created once per service so a second OFFHOOK does not start another provider; endCall
        // stops its updates.
        if (mLocationProvider == null) {
            mLocationProvider = new CurrentLocationProvider(this, this);
            mLocationProvider.setTimeout(60000);
            mLocationProvider.setMaxAge(10 * 60 * 1000);
            mLocationProvider.setMinAccuracy(99);
            mLocationProvider.setUpdateInterval(3000);
            mLocationProvider.startLocationUpdates();
        }
    }

    protected void updateCellInfo() {
        // Once CALL_DURATION_MAX (5400000 ms, 90 minutes) has passed since the start, the next
        // radio callback ends the call instead of sampling.
        if (System.currentTimeMillis() - mCallStarted > getLongConstant("CALL_DURATION_MAX")) {
            endCall();
        } else {
            RadioInterfaceReport report = new RadioInterfaceReport(getApplicationContext(), false);
            // Empty reports are neither saved nor linked to the call.
            if (report.size() != 0) {
                long id = getDb().saveRadioReport(report);
                mRadioReportIds.add(id);
                for (Cell cell : report) {
                    // Only cellular cells feed the histories, and LTE is never counted as a network
                    // handover.
                    if (cell != null && cell.INTERFACE_TYPE == Cell.INTERFACE_CELLULAR) {
                        // The contains checks keep each list distinct, so sizes count distinct
                        // values: CIDs 101, 102, 101, 103 give a size of 3, below the threshold of
                        // 4.
                        if (!mCellHistory.contains(cell.CID)) mCellHistory.add(cell.CID);
                        if (!mLacHistory.contains(cell.LAC)) mLacHistory.add(cell.LAC);
                        if (!mNetworkTypeHistory.contains(cell.NETWORK_TYPE) &&
                                cell.NETWORK_TYPE != Cell.TYPE_LTE)
                            mNetworkTypeHistory.add(cell.NETWORK_TYPE);
                    }
                }
            }
        }
    }

    protected void endCall() {
        mCallEnded = System.currentTimeMillis();

        // A call that was never answered lasted no time.
        if (mCallStarted == 0) mCallStarted = mCallEnded;
        // Over CALL_DURATION_MAX the call is closed with negative feedback, skipping every check
        // below and the alarm rescheduling.
        if (mCallEnded - mCallStarted > getLongConstant("CALL_DURATION_MAX"))
            markImproperlyEnded();
        else {
            // Each check calls requestFeedback, which keeps only the first reason, so this order
            // sets priority: network handover before LAC change, handovers, repeated call, short
            // call, random pick, and the every-call preference.
            if (mNetworkTypeHistory.size() >= getLongConstant("NETWORK_HANDOVER_THRESHOLD"))
                requestFeedback(FeedbackReason.NETWORK_HANDOVER);

            if (mLacHistory.size() >= getLongConstant("LAC_HANDOVER_THRESHOLD"))
                requestFeedback(FeedbackReason.LAC_CHANGE);

            if (mCellHistory.size() >= getLongConstant("CELL_HANDOVER_THRESHOLD"))
                requestFeedback(FeedbackReason.TOO_MANY_HANDOVERS);

            if (isRepeatedCall())
                requestFeedback(FeedbackReason.REPEATED_CALL);

            // Example: an unanswered outgoing call has start equal to end, so 0 < 10000 and
            // CALL_DURATION applies.
            if (mCallEnded - mCallStarted < getLongConstant("CSFB_CALL_SETUP") && Call.CallType.OUTGOING.equals(mCallType))
                requestFeedback(FeedbackReason.CALL_DURATION);

            if (new Random().nextInt(100) < 100 * getFloatConstant("RANDOM_FEEDBACK_CHANCE"))
                requestFeedback(FeedbackReason.RANDOM_PICK);

            if (PreferenceManager.getBool(getApplicationContext(), R.string.pref_get_feedback_for_every_call_key))
                requestFeedback(FeedbackReason.ASK_AFTER_EVERY_CALL);

            // Clears any reason requested above; feedbackReason keeps its value but is no longer
            // used.
            if (!mCallAnswered && !mCallType.equals(Call.CallType.OUTGOING)) {
                getFeedback = false;
                mCallType = Call.CallType.MISSED;
            }

            if (mLocationProvider != null)
                mLocationProvider.stopLocationUpdates();

            // The call row is saved before the feedback activity opens with its callId.
            closeCall();

            if (getFeedback)
                obtainFeedback();

            // Re-arms the orchestrator and data usage collector alarms after each normal call end.
            startServices();
            stopSelf();
        }
    }

    protected void requestFeedback(FeedbackReason reason) {
        if (!getFeedback) {
            getFeedback = true;
            feedbackReason = reason;
        }
    }

    /**
     * NEW_TASK is needed to start an activity from a service; the reason travels as its enum name.
     */
    protected void obtainFeedback() {
        Intent feedbackIntent = new Intent(this, CallFeedbackActivity.class);
        feedbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        feedbackIntent.putExtra(EXTRA_FEEDBACK_REASON, feedbackReason.toString());
        feedbackIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (callId != null)
            feedbackIntent.putExtra(EXTRA_CALL_ID, callId);
        startActivity(feedbackIntent);
    }

    protected void markImproperlyEnded() {
        // Only a real call row is updated; -1 is also treated as no row. The call is saved first,
        // then marked NEGATIVE with CALL_IMPROPERLY_ENDED.
        if (callId != null && callId != -1L) {
            closeCall();

            DatabaseClient dbh = new DatabaseClient(getApplicationContext());
            dbh.setCallFeedback(callId,
                    CallFeedbackActivity.Feedback.NEGATIVE.toString(),
                    FeedbackReason.CALL_IMPROPERLY_ENDED.toString());
        }

        stopSelf();
    }

    protected void startServices() {
        OrchestratorService.setUpAlarm(getApplicationContext());
        DataUsageCollectorService.setUpAlarm(getApplicationContext());
    }

    protected Long createCall() {
        DatabaseClient dbh = new DatabaseClient(getApplicationContext());
        return dbh.newCall();
    }

    protected void closeCall() {
        DatabaseClient dbh = new DatabaseClient(getApplicationContext());
        // Long division truncates before rounding, so 12999 ms is stored as 12 seconds.
        Call call = new Call(mCallStarted, Math.round((mCallEnded - mCallStarted) / 1000), mCallingNumber, mCalledNumber, mCallType);
        if (mLocation != null)
            call.setLocation(mLocation);

        dbh.saveCall(call, callId);
        for (Long l : mRadioReportIds) {
            dbh.attachCallId(callId, l);
        }
    }

    /**
     * Auxiliary method checking whether the call has been made to a recently called phone number,
     * based on the latest call log entry.
     * <p>
     * Returns false if:
     * - the latest call log entry was a missed call
     * - the latest call log entry has a number different from the calling number
     * - the previous call is more than threshold old
     *
     * @return boolean
     */
    protected boolean isRepeatedCall() {
        // data to fetch
        final String[] strFields = {
                CallLog.Calls.NUMBER,
                CallLog.Calls.DURATION,
                CallLog.Calls.DATE,
                CallLog.Calls.TYPE,
                CallLog.Calls._ID,
        };
        // call data
        Cursor callCursor =
                getContentResolver().query(
                        CallLog.Calls.CONTENT_URI,
                        strFields,
                        null,
                        null,
                        CallLog.Calls.DATE + " DESC"
                );

        boolean repeated = false;

        // Only the newest call log entry is examined, since the query sorts by date descending.
        if (callCursor != null && callCursor.getCount() >= 1) {
            callCursor.moveToFirst();
            String number = callCursor.getString(0);
            int duration = callCursor.getInt(1);
            long timestamp = callCursor.getLong(2);
            int type = callCursor.getInt(3);
            callCursor.close();

            number = normalizeNumber(number);
            // the other party: the one called on an outgoing call, else the one calling
            String otherParty = Call.CallType.OUTGOING.equals(mCallType) ? mCalledNumber : mCallingNumber;

            // A missed entry or a different number is not a repeat; a null other party skips the
            // number check. Otherwise the entry's end (date plus duration seconds times 1000) must
            // fall within the threshold before this start: with start 100000 and threshold 30000,
            // an end of 70000 or later counts.
            if (type == CallLog.Calls.MISSED_TYPE)
                repeated = false;
            else if (otherParty != null && !otherParty.equals(number))
                repeated = false;
            else if (duration * 1000L + timestamp >= mCallStarted - getLongConstant("REPEATED_CALL_THRESHOLD")) {
                repeated = true;
            }
        } else if (callCursor != null) {
            callCursor.close();
        }

        return repeated;
    }

    @Override
    public boolean onLocationFound(Location location) {
        // Returns true to stop updates once the best fix is accurate enough or 60 s have passed
        // since the call started.
        boolean stopUpdates = false;

        if (location != null) {
            if (mLocation == null || location.getAccuracy() < mLocation.getAccuracy())
                mLocation = location;

            LogUtil.w(String.valueOf(location));

            // Tests the best fix kept so far, not necessarily the one just received.
            if ((mLocation.getAccuracy() < getLongConstant("MIN_LOCATION_ACCURACY"))
                    || (System.currentTimeMillis() - mCallStarted > 60000))
                stopUpdates = true;
        }

        return stopUpdates;
    }

    /**
     * Errors are ignored; without a fix the call is saved with no location.
     */
    @Override
    public void onLocationError(int errorCode) {
    }

    protected DatabaseClient getDb() {
        if (dbh == null)
            dbh = new DatabaseClient(getApplicationContext());

        return dbh;
    }

    /**
     * Removes spaces and keeps the last nine characters so prefixed and local forms compare equal:
     * "+420 123 456 789" becomes "123456789".
     */
    public static String normalizeNumber(String number) {
        if (number == null)
            return null;

        String normNumber = number.replace(" ", "");

        if (normNumber.length() > 9)
            normNumber = normNumber.substring(normNumber.length() - 9);

        return normNumber;
    }

    /**
     * Registers to various telephony events (signal strength, radio interface changes)
     */
    protected class CallStateListener extends PhoneStateListener {
        /**
         * Every signal callback also samples the cells, so reports are saved as often as the
         * signal changes.
         */
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            if (NetworkInfoProvider.getNormalizedSignalStrength(signalStrength) < getLongConstant("SIGNAL_STRENGTH_THRESHOLD"))
                requestFeedback(FeedbackReason.SIGNAL_STRENGTH_DROP);

            updateCellInfo();
        }


        @Override
        public void onCellInfoChanged(List<CellInfo> cellInfo) {
            // Null cell lists are ignored without sampling.
            if (cellInfo != null)
                updateCellInfo();
        }
    }

    /**
     * Names are sent as strings to the feedback activity and stored with the call's feedback.
     */
    public enum FeedbackReason {
        SIGNAL_STRENGTH_DROP,
        TOO_MANY_HANDOVERS,
        CALL_DURATION,
        REPEATED_CALL,
        LAC_CHANGE,
        RANDOM_PICK,
        NETWORK_HANDOVER,
        ASK_AFTER_EVERY_CALL,
        CALL_IMPROPERLY_ENDED,
    }
}
