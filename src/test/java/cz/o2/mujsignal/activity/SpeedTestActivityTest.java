/*
 * Exercises SpeedTestActivity against the speed-test stub from Stubs, which is started before each
 * test and closed after it. A run started with EXTRA_START_IMMEDIATELY and a location measures
 * ping, download and upload. It stores a complete record and shows it on screen, in the history
 * list and in the dashboard's average. Leaving during the upload stores the record as incomplete,
 * and a stopped server or unusable test addresses end in connectionFailed. PingTestTask is also
 * driven directly to check its packet counts.
 */
package cz.o2.mujsignal.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;


import cz.o2.mujsignal.Phone;
import cz.o2.mujsignal.R;
import cz.o2.mujsignal.Stubs;
import cz.o2.mujsignal.utils.PreferenceManager;
import cz.o2.mujsignal.utils.Presentation;
import cz.o2.mujsignal.utils.database.ResultHandler;
import cz.o2.mujsignal.utils.database.ResultList;
import cz.o2.mujsignal.utils.database.SpeedTestDatabaseClient;
import cz.o2.mujsignal.utils.list.SpeedTestResultListAdapter;
import cz.o2.mujsignal.utils.speedtest.SpeedTest;
import cz.o2.mujsignal.utils.task.PingTestTask;

/** Job 3: the speed test from the dashboard's button, its stored result and the history. */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestActivityTest {

    /**
     * Started fresh for every test and closed in tearDown.
     */
    Stubs stubs;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        stubs = Stubs.startAll();
    }

    @After
    public void tearDown() {
        stubs.close();
    }

    static SpeedTestActivity startTest() {
        SpeedTestActivity activity = Robolectric.buildActivity(SpeedTestActivity.class,
                new Intent(Phone.app(), SpeedTestActivity.class).putExtra(SpeedTestActivity.EXTRA_START_IMMEDIATELY, true)).setup().get();
        // The location is given after setup, once the activity exists.
        Phone.locate(50.08, 14.42, 40f);
        return activity;
    }

    static String text(SpeedTestActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void measuresPingDownloadAndUploadStoresTheResultAndListsItInTheHistory() throws Exception {
        final SpeedTestDatabaseClient db = new SpeedTestDatabaseClient(Phone.app());
        // A prior test at 1000 is stored first, so the history holds two records and the dashboard
        // averages two.
        DashboardActivityTest.storeSpeedTest(1000f);

        final SpeedTestActivity activity = startTest();
        // Polls until a second record is stored.
        Phone.waitFor(() -> db.getSpeedTests(null, null, false, true).size() == 2, 60000);

        ResultList stored = db.getSpeedTests(null, null, true, true);
        assertEquals(2, stored.size());
        ResultHandler test = stored.get(0);
        // An incomplete value of 0 marks a finished run.
        assertEquals(0L, test.getLong("incomplete"));
        // Bytes moved through the stub in both directions.
        assertTrue(stubs.speedTest.bytesSent() > 0 && stubs.speedTest.bytesReceived() > 0);
        // The results on screen use the same formatting, with argument 1, as the stored averages.
        assertEquals(Presentation.getHumanReadableSpeedNumber(test.getDouble("avg_speed_dl"), 1), text(activity, R.id.speedTestResultDl));
        assertEquals(Presentation.getHumanReadableSpeedNumber(test.getDouble("avg_speed_ul"), 1), text(activity, R.id.speedTestResultUl));
        assertNotEquals("", text(activity, R.id.speedTestResultPing));
        // The record's text includes speed_test_snapshot, so it carries its snapshot.
        assertTrue(test.toString().contains("speed_test_snapshot"));

        // four ratings of three stars each: packet loss, stability, download, upload
        ViewGroup ratings = (ViewGroup) activity.findViewById(R.id.speedTestRating);
        assertEquals(4, ratings.getChildCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(3, ((ViewGroup) ratings.getChildAt(i).findViewById(R.id.metricValue)).getChildCount());
        }

        // the history lists both tests, newest first
        SpeedTestHistoryActivity history = Robolectric.buildActivity(SpeedTestHistoryActivity.class).setup().get();
        // The history fills asynchronously, so the adapter count is polled.
        Phone.waitFor(() -> ((RecyclerView) history.findViewById(R.id.list)).getAdapter().getItemCount() == 2, 60000);
        RecyclerView list = (RecyclerView) history.findViewById(R.id.list);
        assertEquals(2, list.getAdapter().getItemCount());
        // The first item is the record stored by this run.
        assertEquals(test.getLong("id"), ((SpeedTestResultListAdapter) list.getAdapter()).getItem(0).getLong("id"));

        // and the dashboard's average follows
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // The average is (new download + 1000) / 2; for example, a download of 3000 gives 2000.
        assertEquals(Presentation.getHumanReadableSpeedNumber((test.getDouble("avg_speed_dl") + 1000) / 2, 1),
                DashboardActivityTest.text(dashboard, R.id.speedAverageNumber));
    }

    @Test
    public void leavingDuringTheUploadCancelsItAndTheButtonStartsAgain() throws Exception {
        ActivityController<SpeedTestActivity> screen = Robolectric.buildActivity(SpeedTestActivity.class).setup();
        SpeedTestActivity activity = screen.get();
        // This run is started by the button, not by the extra.
        activity.findViewById(R.id.startTest).performClick();
        Phone.locate(50.08, 14.42, 40f);
        String uploading = Phone.app().getString(R.string.speedtest_status_testingUpload);
        // Polls the status text until the upload phase begins.
        Phone.waitFor(() -> uploading.equals(text(activity, R.id.statusText)), 60000);

        // Pausing and stopping the screen during the upload cancels the run.
        screen.pause().stop();
        SpeedTestDatabaseClient db = new SpeedTestDatabaseClient(Phone.app());
        // getSpeedTests may return null while nothing is stored, so the wait is for a non-null
        // result.
        Phone.waitFor(() -> db.getSpeedTests(null, null, false, true) != null, 60000);
        // The cancelled run is stored with incomplete set to 1.
        assertEquals(1L, db.getSpeedTests(null, null, false, true).get(0).getLong("incomplete"));

        // On return, the start button is shown again for a new run.
        screen.restart().resume();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.startTest).getVisibility());
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    public void theProgressDotsKeepToTheirWidthOnADenseScreen() {
        // The progress bar's private mMaxWidth is read by reflection, and the qualifier fixes the
        // density.
        SpeedTestActivity activity = Robolectric.buildActivity(SpeedTestActivity.class).setup().get();
        // 300dp at three pixels a dp
        assertEquals(900f, (float) ReflectionHelpers.getField(activity.findViewById(R.id.progressBar), "mMaxWidth"), 0f);
    }

    @Test
    public void thePingCountsThePacketsSentAndTheRepliesReceived() throws Exception {
        // Slots for sent, received and lost, filled only by onPingFinished.
        int[] counted = new int[3];
        PingTestTask ping = new PingTestTask(Phone.app());
        ping.setPacketsPerServer(2);
        ping.setListener(new SpeedTest.PingTestListener() {
            @Override public void onPingBeforeStarted() { }
            @Override public void onPingProgressUpdate(int received, int total, Double avgTime) { }
            @Override public void onPingFinished(Double avgTime, int sent, int received, int lost) {
                counted[0] = sent;
                counted[1] = received;
                counted[2] = lost;
            }
            @Override public void onPingCancelled(Double avgTime) { }
            @Override public void onPingError(String message) { }
        });
        ping.execute();
        // sent is set only when the ping finishes, so a non-zero value ends the wait.
        Phone.waitFor(() -> counted[0] > 0, 60000);
        // Eight packets are sent at two per server; all of them are answered and none is lost.
        assertArrayEquals(new int[] { 8, 8, 0 }, counted);
    }

    @Test
    public void withTheServerDownTheScreenSaysSoAndNoCompleteTestIsStored() throws Exception {
        // With the stub server stopped, no connection can succeed.
        stubs.speedTest.stop();
        final SpeedTestActivity activity = startTest();
        Phone.waitFor(() -> Phone.app().getString(R.string.connectionFailed).equals(text(activity, R.id.statusText)), 60000);
        assertEquals(Phone.app().getString(R.string.connectionFailed), text(activity, R.id.statusText));
        // an address that is no URL fails the same way
        for (int i = 1; i <= 5; i++) PreferenceManager.putString(Phone.app(), "SpeedTest.DL_TEST_URL" + i, "no address");
        // Download addresses 1 to 5 now hold text that is no URL, and the run must fail with the
        // same message.
        SpeedTestActivity again = startTest();
        Phone.waitFor(() -> Phone.app().getString(R.string.connectionFailed).equals(text(again, R.id.statusText)), 60000);
        assertEquals(Phone.app().getString(R.string.connectionFailed), text(again, R.id.statusText));
        ResultList stored = new SpeedTestDatabaseClient(Phone.app()).getSpeedTests(null, null, false, true);
        // stored may be null when nothing was saved; any saved record must be marked incomplete.
        for (int i = 0; stored != null && i < stored.size(); i++) {
            assertEquals(1L, stored.get(i).getLong("incomplete"));
        }
    }
}
