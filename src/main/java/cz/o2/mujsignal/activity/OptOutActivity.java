/*
 * Runs the opt-out as a fixed chain of four phases, each shown as a row with a progress wheel in
 * the phases layout: truncating the local database, a remote opt-out request, stopping the
 * services and their alarms, and revoking consent with clearing preferences. The two task-based
 * phases report back through onFinished, while the other two finish inline. Either way
 * finishCurrentPhase marks the wheel and, on success, calls nextPhase to start the following
 * phase. A failure stops the chain, shows the error in the current row and unlocks Back and the
 * toolbar; after the last phase a finish button closes the task.
 */
package cz.o2.mujsignal.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.o2.mujsignal.R;
import cz.o2.mujsignal.services.CallDiagService;
import cz.o2.mujsignal.services.DataUsageCollectorService;
import cz.o2.mujsignal.services.OrchestratorService;
import cz.o2.mujsignal.services.RadioDiagService;
import cz.o2.mujsignal.utils.LegalUtils;
import cz.o2.mujsignal.utils.PreferenceManager;
import cz.o2.mujsignal.utils.task.optout.OptOutPhaseTask;
import cz.o2.mujsignal.utils.task.optout.RemoteOptOutTask;
import cz.o2.mujsignal.utils.task.optout.TruncateDatabaseTask;
import cz.o2.mujsignal.views.FeedbackProgressWheel;

public class OptOutActivity extends BaseActivity implements OptOutPhaseTask.OptOutPhaseTaskListener {

	/**
	 * The constants are in the order nextPhase walks through; null in mCurrentPhase means not
	 * started or already done.
	 */
	protected enum Phase {
		TRUNCATE_TABLES, REMOTE_OPT_OUT, STOP_SERVICES, REVOKE_CONSENT
	}

	protected LinearLayout mPhases;
	protected LinearLayout mCurrentPhaseProgress;
	protected TextView mCurrentPhaseError;
	protected TextView mTitle;
	protected Button mFinish;
	protected FeedbackProgressWheel mCurrentPhaseWheel;
	protected Phase mCurrentPhase;
	/**
	 * Back is ignored until a phase fails; after full success the only way out is the finish
	 * button.
	 */
	protected boolean allowEscape = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_opt_out);

		setFinishOnTouchOutside(false);
		setToolbarView(R.id.toolbar);
		mToolbar.setVisibility(View.GONE);

		mTitle = (TextView) findViewById(R.id.title);
		mPhases = (LinearLayout) findViewById(R.id.phases);
		mFinish = (Button) findViewById(R.id.finishOptOut);
		mFinish.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// finishAffinity closes this activity together with the ones below it in the task.
				finishAffinity();
			}
		});

		nextPhase();
	}

	@Override
	public void onBackPressed() {
		if(allowEscape) {
			super.onBackPressed();
		}
	}

	protected void nextPhase() {
		mTitle.setText(getString(R.string.optOut_title));

		// The first call, from onCreate, starts TRUNCATE_TABLES; each later call advances one step
		// from the phase that just succeeded.
		if(mCurrentPhase == null) {
			mCurrentPhase = Phase.TRUNCATE_TABLES;
			truncateTables();
		} else {
			switch(mCurrentPhase) {
				case TRUNCATE_TABLES:
					mCurrentPhase = Phase.REMOTE_OPT_OUT;
					remoteOptOut();
					break;

				case REMOTE_OPT_OUT:
					mCurrentPhase = Phase.STOP_SERVICES;
					stopServices();
					break;

				case STOP_SERVICES:
					mCurrentPhase = Phase.REVOKE_CONSENT;
					revokeConsent();
					break;

				case REVOKE_CONSENT:
					mCurrentPhase = null;
					showFinishButton();
					break;

				default:
					showFinishButton();
			}
		}
	}

	protected void truncateTables() {
		showPhaseProgress(getString(R.string.optOut_phase_truncatingTables));

		TruncateDatabaseTask tds = new TruncateDatabaseTask(getApplicationContext());
		tds.setListener(this);
		// The task runs asynchronously; its result arrives in onFinished, which moves the chain
		// on.
		tds.execute();
	}

	protected void stopServices() {
		showPhaseProgress(getString(R.string.optOut_phase_stoppingServices));

		try {

			//Stop services
			stopService(new Intent(this, OrchestratorService.class));
			stopService(new Intent(this, CallDiagService.class));
			stopService(new Intent(this, DataUsageCollectorService.class));
			stopService(new Intent(this, RadioDiagService.class));

			//Cancel recurring jobs
			DataUsageCollectorService.cancelAlarm(getApplicationContext());
			OrchestratorService.cancelAlarm(getApplicationContext());

			// Marks this row OK and, through nextPhase, starts revokeConsent synchronously.
			finishCurrentPhase(FeedbackProgressWheel.FeedbackType.OK);

		} catch(Exception e) {
			finishCurrentPhase(FeedbackProgressWheel.FeedbackType.NOK);
			showResponseError(getString(R.string.optOut_error_stoppingServices));
		}
	}

	protected void remoteOptOut() {
		showPhaseProgress(getString(R.string.optOut_phase_remoteOptOut));

		RemoteOptOutTask rt = new RemoteOptOutTask(getApplicationContext());
		rt.setListener(this);
		rt.execute();
	}

	protected void revokeConsent() {
		showPhaseProgress(getString(R.string.optOut_phase_revokingConsent));

		try {
			// Consent is cleared before preferences. A false return from either is turned into
			// OperationFailedException and caught below, so both failures end in the same NOK row
			// and error text.
			if(LegalUtils.clearTermsAccepted(getApplicationContext())) {
				clearSettings();
				finishCurrentPhase(FeedbackProgressWheel.FeedbackType.OK);
			} else {
				throw new OperationFailedException();
			}
		} catch(Exception e) {
			finishCurrentPhase(FeedbackProgressWheel.FeedbackType.NOK);
			showResponseError(getString(R.string.optOut_error_revokingTermsConsent));
		}
	}

	protected void clearSettings() throws OperationFailedException {
		if(!PreferenceManager.clearAll(getApplicationContext())) {
			throw new OperationFailedException();
		}
	}

	protected void showFinishButton() {
		AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setDuration(500);
		mFinish.setVisibility(View.VISIBLE);
		mFinish.startAnimation(anim);

		// Final so the listener can use it: the title fades out over 500 ms, its text is swapped
		// to the goodbye string at the end, then it fades back in.
		final AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
		fadeIn.setDuration(500);

		AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
		fadeOut.setDuration(500);
		fadeOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mTitle.setText(getString(R.string.optOut_goodbye));
				mTitle.startAnimation(fadeIn);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		mTitle.startAnimation(fadeOut);

	}

	protected void showResponseError(String error) {
		// Escape is unlocked even when no message can be shown; the error text and title appear
		// only if a phase row exists and the message is not null.
		allowEscape();

		if(mCurrentPhaseError != null && error != null) {
			mCurrentPhaseError.setText(error);
			mCurrentPhaseError.setVisibility(View.VISIBLE);

			mTitle.setText(getString(R.string.optOut_error));
		}
	}

	protected void showPhaseProgress(String message) {
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with attachToRoot false and then added explicitly, so the row gets the
		// container's layout params. Its wheel and error view are kept for finishCurrentPhase and
		// showResponseError.
		mCurrentPhaseProgress = (LinearLayout) li.inflate(R.layout.opt_out_phase, mPhases, false);
		mCurrentPhaseWheel = (FeedbackProgressWheel) mCurrentPhaseProgress.findViewById(R.id.phaseProgress);
		mCurrentPhaseError = (TextView) mCurrentPhaseProgress.findViewById(R.id.phaseError);

		if(message != null) {
			TextView label = (TextView) mCurrentPhaseProgress.findViewById(R.id.phaseLabel);
			label.setText(message);
		}

		mPhases.addView(mCurrentPhaseProgress);
	}

	protected void finishCurrentPhase(FeedbackProgressWheel.FeedbackType feedback) {
		// The wheel is set by showPhaseProgress, which every phase calls before it can finish, so
		// feedback lands on the running phase's row.
		if(mCurrentPhaseWheel != null) {
			mCurrentPhaseWheel.setFeedback(feedback);

			if(FeedbackProgressWheel.FeedbackType.OK.equals(feedback)) {
				nextPhase();
			} else {
				allowEscape();
			}
		}
	}

	protected void allowEscape() {
		allowEscape = true;
		mToolbar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onFinished(boolean success, String responseMessage) {
		// Callback from both async tasks; on failure the task's message becomes the row's error
		// text.
		if(success) {
			finishCurrentPhase(FeedbackProgressWheel.FeedbackType.OK);
		} else {
			finishCurrentPhase(FeedbackProgressWheel.FeedbackType.NOK);
			showResponseError(responseMessage);
		}
	}

	class OperationFailedException extends Exception {
	}
}
