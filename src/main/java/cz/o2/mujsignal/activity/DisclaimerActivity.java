/*
 * Shows a greeting, a welcome line and the disclaimer text fading in one after another. The
 * confirm button stays hidden until the user scrolls close to the end of the disclaimer. On
 * confirmation, terms acceptance is recorded through LegalUtils and the dashboard opens. onResume
 * checks the same stored acceptance, so a user who already accepted is sent to the dashboard at
 * once; both paths end in startDashboard.
 */
package cz.o2.mujsignal.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import cz.o2.mujsignal.R;
import cz.o2.mujsignal.utils.LegalUtils;
import cz.o2.mujsignal.utils.Presentation;
import cz.o2.mujsignal.views.ScrollView;

public class DisclaimerActivity extends AppCompatActivity {

	/**
	 * Set once the button has been revealed, so the scroll listener fades it in only one time;
	 * onCreate resets it.
	 */
	protected boolean fabAnimated = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_disclaimer);

		fabAnimated = false;

		AlphaAnimation fadeInGreeting = new AlphaAnimation(0.0f, 1.0f);
		AlphaAnimation fadeInWelcome = new AlphaAnimation(0.0f, 1.0f);
		AlphaAnimation fadeInDisclaimer = new AlphaAnimation(0.0f, 1.0f);
		AlphaAnimation fadeInFab = new AlphaAnimation(0.0f, 1.0f);

		fadeInGreeting.setDuration(1500);
		fadeInWelcome.setDuration(1500);
		fadeInDisclaimer.setDuration(2000);
		fadeInFab.setDuration(1000);

		// The offsets stagger the fades: greeting 0–1.5 s, welcome 2–3.5 s, disclaimer 5–7 s after
		// start.
		fadeInWelcome.setStartOffset(2000);
		fadeInDisclaimer.setStartOffset(5000);

		final TextView greeting = (TextView) findViewById(R.id.greeting);
		final TextView welcome = (TextView) findViewById(R.id.welcome);
		final TextView disclaimer = (TextView) findViewById(R.id.disclaimer);
		final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		final ScrollView container = (ScrollView) findViewById(R.id.disclaimerContainer);

		greeting.startAnimation(fadeInGreeting);
		welcome.startAnimation(fadeInWelcome);
		disclaimer.startAnimation(fadeInDisclaimer);

		fab.setVisibility(View.GONE);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				confirm();
			}
		});

		container.setOnScrollChangeListener(new ScrollView.OnScrollChangeListener() {
			@Override
			public void onScrollChange(ViewGroup v, int l, int t, int oldl, int oldt) {

				if(!fabAnimated) {
					View view = v.getChildAt(0);
					// Pixels of content still below the viewport; for example, child bottom 2000,
					// height 800 and scrollY 1100 give 100, and the button appears once this drops
					// to the 120 dp limit.
					int diff = (view.getBottom() - (v.getHeight() + v.getScrollY()));

					if(diff <= Presentation.dpToPx(getApplicationContext(),120)) {
						fab.setVisibility(View.VISIBLE);
						fab.startAnimation(fadeInFab);
						fabAnimated = true;
					}
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(LegalUtils.getTermsAccepted(getApplicationContext())) {
			startDashboard();
		}
	}

	protected void confirm() {
		LegalUtils.setTermsAccepted(getApplicationContext());
		startDashboard();
	}

	protected void startDashboard() {
		Intent dashboardIntent = new Intent(this, DashboardActivity.class);
		startActivity(dashboardIntent);

		// Finishing removes the disclaimer from the back stack, so Back from the dashboard does
		// not return here.
		finish();
	}
}
