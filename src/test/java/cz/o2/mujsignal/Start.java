package cz.o2.mujsignal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

/**
 * The app's start, as a phone's launcher starts it (README: mvn -q test -Dtest=Start). The
 * stand-ins the screens reach run, the launcher activity runs through its lifecycle, and the
 * activity that shows is printed and drawn into target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Phone.setUp();
        // The stubs start before launch so that the first screen's calls reach them.
        Stubs stubs = Stubs.startAll();
        Activity shown = Phone.launch();
        // an activity that hands on to another and finishes (the disclaimer once the terms are
        // accepted) is followed to the one that shows
        while (shown.isFinishing()) {
            shown = Phone.next(shown);
        }
        // what the phone shows a few seconds later, once the texts have faded in
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        // The printed name tells which screen start.png shows.
        System.out.println("Showing: " + shown.getClass().getName());
        Phone.screenshot(shown, new File("target/start.png"));
        // Stubs are stopped at the end so their ports are free for the next run.
        stubs.close();
    }
}
