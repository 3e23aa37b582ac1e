/*
 * Plays phone-call broadcasts into CallDiagService under Robolectric. It checks the call rows the
 * service stores, the feedback activity it starts, the sync of both, and how it spots a repeated
 * call in the call log. Each broadcast goes through deliver: send it, run the main looper, then
 * hand each started CallDiagService intent to the one service kept in running, so all states of a
 * call reach the same service. The setup fixes the phone's own number, turns off the random
 * feedback pick and accepts the terms; one test withdraws that acceptance. The repeated-call test
 * skips broadcasts and feeds the service a one-row call log through CallLogProvider.
 */
package cz.o2.mujsignal.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;

import cz.o2.mujsignal.Phone;
import cz.o2.mujsignal.Stubs;
import cz.o2.mujsignal.activity.CallFeedbackActivity;
import cz.o2.mujsignal.utils.LegalUtils;
import cz.o2.mujsignal.utils.PreferenceManager;
import cz.o2.mujsignal.utils.call.Call;
import cz.o2.mujsignal.utils.database.DatabaseClient;
import cz.o2.mujsignal.utils.database.ResultHandler;

/** Job 7: calls recorded through the phone's call broadcasts, and the feedback asked after them. */
@RunWith(RobolectricTestRunner.class)
public class CallDiagServiceTest {

    /**
     * Only the test that checks the sync starts the stubs, so tear-down checks for null.
     */
    Stubs stubs;
    /**
     * Kept across deliveries so that every state of one call goes to the same service, and
     * replaced once the service has stopped itself.
     */
    ServiceController<CallDiagService> running;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        TelephonyManager tm = (TelephonyManager) Phone.app().getSystemService(Context.TELEPHONY_SERVICE);
        // The phone's own number. It is stored as the other party with spaces and +420 dropped, as
        // 603000001.
        shadowOf(tm).setLine1Number("+420 603 000 001");
        // no random pick, so that each call asks only for the reasons it gives
        PreferenceManager.putFloat(Phone.app(), "Call.RANDOM_FEEDBACK_CHANCE", 0f);
        LegalUtils.setTermsAccepted(Phone.app());
    }

    @After
    public void tearDown() {
        if (stubs != null) stubs.close();
    }

    /** The phone broadcasts a call state; the service it starts gets the intent. */
    void phone(String state, String incomingNumber) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, incomingNumber);
        deliver(intent);
    }

    void dial(String number) {
        deliver(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
    }

    void deliver(Intent broadcast) {
        Phone.app().sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        // Drains every started-service intent and passes over those meant for other services.
        for (Intent started; (started = shadowOf(Phone.app()).getNextStartedService()) != null; ) {
            if (!CallDiagService.class.getName().equals(started.getComponent().getClassName())) continue;
            // A service that stopped itself after a call is not reused; the next call gets a fresh
            // one.
            if (running == null || shadowOf(running.get()).isStoppedBySelf()) {
                running = Robolectric.buildService(CallDiagService.class, started).create();
            }
            // Each state change reaches onStartCommand with its own intent, and the looper then
            // runs whatever the service posted.
            running.withIntent(started).startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static void cell(int cid, int tac) {
        TelephonyManager tm = (TelephonyManager) Phone.app().getSystemService(Context.TELEPHONY_SERVICE);
        // One registered LTE cell with the given cell id and TAC.
        shadowOf(tm).setAllCellInfo(Collections.<CellInfo>singletonList(CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("230").setMnc("02").setCi(cid).setTac(tac).build()).build()));
        // Runs the main looper so that listeners see the new cell.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ResultHandler lastCall() {
        // Returns the newest call by id, or null when no call is stored.
        return new DatabaseClient(Phone.app()).queryOne("call", null, null, null, "id DESC");
    }

    @Test
    public void anAnsweredCallWithCellChangesAsksForFeedbackAndTheAnswerIsSynced() throws Exception {
        stubs = Stubs.startAll();
        // Ringing followed by off hook makes this an answered incoming call.
        phone(TelephonyManager.EXTRA_STATE_RINGING, "+420 777 123 456");
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        Phone.locate(50.08, 14.42, 20f);
        // The two cells during the call have different TACs, and the test expects LAC_CHANGE as
        // the reason.
        cell(1111, 310);
        cell(2222, 311);
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);

        Intent ask = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals(CallFeedbackActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals("LAC_CHANGE", ask.getStringExtra(CallDiagService.EXTRA_FEEDBACK_REASON));
        // Starts the feedback activity and answers its dialog with the negative button, which is
        // stored as NEGATIVE.
        Phone.start(ask);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Phone.runStartedServices(); // the answer starts the sync

        ResultHandler call = lastCall();
        assertEquals("INCOMING", call.getString("type"));
        // The caller's +420 777 123 456 is stored as 777123456, with the prefix and spaces
        // dropped.
        assertEquals("777123456", call.getString("calling_party"));
        assertEquals("603000001", call.getString("called_party"));
        assertEquals("NEGATIVE", call.getString("feedback"));
        assertEquals("LAC_CHANGE", call.getString("feedback_rsn"));
        // The location given during the call is linked to the call row.
        assertTrue(call.getLong("location_id") > 0);

        List<JSONObject> synced = stubs.sync.rows(Phone.IMEI, "call");
        assertEquals(1, synced.size());
        assertEquals("NEGATIVE", synced.get(0).getString("feedback"));
        int attached = 0;
        for (JSONObject report : stubs.sync.rows(Phone.IMEI, "radio_report")) {
            // optLong gives 0 for reports without a call id, so only reports tied to this call are
            // counted, and at least two must be.
            if (report.optLong("call_id") == call.getLong("id")) attached++;
        }
        assertTrue(attached >= 2);
    }

    @Test
    public void outgoingAndMissedCallsAreStoredAsTheyWere() throws Exception {
        dial("+420 602 111 222");
        // Dial, off hook, then idle makes this an outgoing call.
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        ResultHandler outgoing = lastCall();
        assertEquals("OUTGOING", outgoing.getString("type"));
        // For an outgoing call the parties swap: the own number is the caller and the dialled
        // number is the called party.
        assertEquals("603000001", outgoing.getString("calling_party"));
        assertEquals("602111222", outgoing.getString("called_party"));
        // a short outgoing call asks why; unanswered, the question goes away after a minute
        Intent ask = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals("CALL_DURATION", ask.getStringExtra(CallDiagService.EXTRA_FEEDBACK_REASON));
        android.app.Activity feedback = Phone.start(ask);
        // Sixty-one seconds of looper time pass the one minute after which the unanswered question
        // closes.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
        assertTrue(feedback.isFinishing());
        // No answer was given, so the feedback column stays null.
        assertNull(lastCall().get("feedback"));

        phone(TelephonyManager.EXTRA_STATE_RINGING, "+420 777 999 888");
        // Ringing then idle with no off hook is a missed call, with zero duration and no question
        // asked.
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        ResultHandler missed = lastCall();
        assertEquals("MISSED", missed.getString("type"));
        assertEquals(0L, missed.getLong("duration"));
        assertNull(missed.get("feedback"));
        assertNull(shadowOf(Phone.app()).getNextStartedActivity());
    }

    @Test
    public void withoutAcceptedTermsNoCallIsRecorded() {
        // Withdraws the consent that setUp gave.
        LegalUtils.clearTermsAccepted(Phone.app());
        phone(TelephonyManager.EXTRA_STATE_RINGING, "+420 777 123 456");
        // The receiver starts no service, so no call row is ever written.
        assertNull(shadowOf(Phone.app()).getNextStartedService());
        assertNull(lastCall());
    }

    /** The phone's call log, newest entry first. */
    public static class CallLogProvider extends ContentProvider {
        /**
         * Every query returns this single row, and null gives an empty cursor. The field is
         * static, so each check sets it first.
         */
        static Object[] newest;

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor uses the service's projection as its columns, so newest must list its
            // values in that order and count. MatrixCursor.addRow throws when the count differs.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (newest != null) cursor.addRow(newest);
            return cursor;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void aCallBackToTheLastNumberWithinHalfAMinuteIsARepeatedCall() {
        // Registers the provider under the call log authority, so the service's call log queries
        // reach it.
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        CallDiagService service = Robolectric.buildService(CallDiagService.class).create().get();
        // Package access lets the test set the call state directly instead of through broadcasts.
        service.mCallingNumber = "777123456";
        service.mCallStarted = System.currentTimeMillis();
        long now = service.mCallStarted;

        // Baseline entry: the same number, outgoing, with 60 and now − 70000 in the second and
        // third columns. It counts as a repeated call.
        CallLogProvider.newest = new Object[] { "+420 777 123 456", 60, now - 70000, CallLog.Calls.OUTGOING_TYPE, 1 };
        assertTrue(service.isRepeatedCall());
        // With 0 and now − 40000 in those columns instead, the call is no longer repeated.
        CallLogProvider.newest = new Object[] { "+420 777 123 456", 0, now - 40000, CallLog.Calls.OUTGOING_TYPE, 1 };
        assertFalse(service.isRepeatedCall());
        // A missed entry does not count.
        CallLogProvider.newest = new Object[] { "+420 777 123 456", 60, now - 70000, CallLog.Calls.MISSED_TYPE, 1 };
        assertFalse(service.isRepeatedCall());
        // An entry for another number does not count either.
        CallLogProvider.newest = new Object[] { "+420 601 000 000", 60, now - 70000, CallLog.Calls.OUTGOING_TYPE, 1 };
        assertFalse(service.isRepeatedCall());

        // calling out again to the number last called
        service.mCallType = Call.CallType.OUTGOING;
        // On an outgoing call the log number is matched against the called number, 777123456, not
        // against the calling one.
        service.mCallingNumber = "603000001";
        service.mCalledNumber = "777123456";
        CallLogProvider.newest = new Object[] { "+420 777 123 456", 60, now - 70000, CallLog.Calls.OUTGOING_TYPE, 1 };
        assertTrue(service.isRepeatedCall());
    }
}
