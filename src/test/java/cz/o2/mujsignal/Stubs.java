package cz.o2.mujsignal;

import cz.o2.mujsignal.utils.PreferenceManager;
import stubs.RouterStub;
import stubs.SpeedTestStub;
import stubs.SyncStub;

/**
 * The stand-ins of stubs/ on this machine's address: the router on the Wi-Fi gateway's port 80,
 * the sync service on 443 (sync.example resolves here through stubs/hosts), and the speed-test
 * server, which the app's own settings point at.
 */
public final class Stubs implements AutoCloseable {

    public static final String ROUTER_NAME = "E5573";

    public RouterStub router;
    public SyncStub sync;
    public SpeedTestStub speedTest;

    public static Stubs startAll() throws Exception {
        Stubs stubs = new Stubs();
        stubs.router = new RouterStub("127.0.0.1", 80, ROUTER_NAME);
        stubs.sync = new SyncStub("127.0.0.1", 443, "stubs/sync.jks", "stubs/sync-settings.json");
        stubs.speedTest = new SpeedTestStub("127.0.0.1", 8080, 8 * 1024 * 1024);
        // The settings are written before any screen starts a speed test, so the test reads the
        // stub's URLs.
        stubs.pointAppAtSpeedTest();
        return stubs;
    }

    /** The settings the speed tests read before their constants. */
    public void pointAppAtSpeedTest() {
        // DL_TEST_URL1 to DL_TEST_URL5 all point at the one download path.
        for (int i = 1; i <= 5; i++) {
            PreferenceManager.putString(Phone.app(), "SpeedTest.DL_TEST_URL" + i, speedTest.url(SpeedTestStub.DOWNLOAD_PATH));
        }
        PreferenceManager.putString(Phone.app(), "SpeedTest.UL_TEST_URL", speedTest.url(SpeedTestStub.UPLOAD_PATH));
    }

    @Override
    public void close() {
        // Each stub is checked for null, so close works on a partly built set.
        if (router != null) router.stop();
        if (sync != null) sync.stop();
        if (speedTest != null) speedTest.stop();
    }
}
