/*
 * Application subclass that starts ACRA crash reporting for the whole process; reports are sent
 * silently as HTTP POST requests without asking the user.
 */
package cz.o2.mujsignal;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

@ReportsCrashes(
    mode = ReportingInteractionMode.SILENT,
    formUri = "https://crash-reports.example/interface/v1.0/crashReport",
    httpMethod = HttpSender.Method.POST
)
public class MujSignal extends Application {

    public static final String LOG_TAG = "MujSignal";

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs once per process, after the base Application setup, before any activity or service
        // is created.
        ACRA.init(this);
    }

}
