/*
 * Shows a dialog, even over the lock screen, that asks whether a call went well, using the call id
 * and reason taken from the launching intent. Either button, or a timer started in onCreate, goes
 * through setFeedback. That method stores the answer in the database when one was given, starts
 * OrchestratorService, dismisses the dialog and finishes the activity. The timeout passes null, so
 * no row is written but the orchestrator is still started.
 */
package cz.o2.mujsignal.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.ContextThemeWrapper;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import cz.o2.mujsignal.R;
import cz.o2.mujsignal.services.CallDiagService;
import cz.o2.mujsignal.services.OrchestratorService;
import cz.o2.mujsignal.utils.database.DatabaseClient;

/**
 * Activity responsible for asking user for call feedback.
 */
 
public class CallFeedbackActivity extends BaseActivity {

    /**
     * 60 × 1000 = 60000 milliseconds, the wait before startTimeout answers with no feedback.
     */
    protected static final int DIALOG_TIMEOUT = (60 * 1000);
    protected long callId;
    protected String reason;
    protected AlertDialog dialog;

    public enum Feedback {POSITIVE, NEGATIVE};
    public static final String EXTRA_CALL_FEEDBACK = "Feedback";

    @Override
    public void onAttachedToWindow() {
        Window window = getWindow();
        // Lets the dialog wake the screen and show over the keyguard; with mask 0xFFFFFF every bit
        // in that mask takes its value from the first argument, so other flags in those bits are
        // cleared.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
            0xFFFFFF);
        super.onAttachedToWindow();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_feedback);
        setFinishOnTouchOutside(false);

        Intent intent = getIntent();
        this.reason = intent.getStringExtra(CallDiagService.EXTRA_FEEDBACK_REASON);
        // -1 is used when the intent has no id and is passed unchanged to setCallFeedback.
        this.callId = intent.getLongExtra(CallDiagService.EXTRA_CALL_ID, -1);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new
            ContextThemeWrapper(this, android.R.style.Theme_Material_Light_Dialog));

        alertDialogBuilder.setTitle(getString(R.string.callFeedbackTitle));
        alertDialogBuilder.setIcon(ContextCompat.getDrawable(getApplicationContext(), R.drawable.alert_dialog_icon));

        alertDialogBuilder.setPositiveButton(R.string.callFeedbackOk,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                setFeedback(Feedback.POSITIVE);
            }
        });

        alertDialogBuilder.setNegativeButton(R.string.callFeedbackNok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                setFeedback(Feedback.NEGATIVE);
            }
        });

        dialog = alertDialogBuilder.create();

        dialog.setCanceledOnTouchOutside(false);
        // Neither back nor outside touches can cancel the dialog, so it closes only through a
        // button or the timeout.
        dialog.setCancelable(false);
        dialog.show();

        // Buttons exist only after show(), so their colours are set here rather than on the
        // builder.
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

        positiveButton.setTextColor(getResources().getColor(R.color.green));
        negativeButton.setTextColor(getResources().getColor(R.color.red));

        startTimeout();
    }

    protected void setFeedback( Feedback feedback ) {
        // Null means the timeout fired, so nothing is stored for this call.
        if (feedback != null) {
            DatabaseClient dbh = new DatabaseClient(getApplicationContext());
            dbh.setCallFeedback(callId, feedback.toString(), reason);
        }

        startService(new Intent(this, OrchestratorService.class));

        dialog.dismiss();
        finish();
    }

    protected void startTimeout() {
        // Created in onCreate, so the runnable runs on the main thread after DIALOG_TIMEOUT.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                setFeedback(null);
            }
        }, DIALOG_TIMEOUT);
    }
}
