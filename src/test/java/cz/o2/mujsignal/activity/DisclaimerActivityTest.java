/*
 * Walks through the first launch. Phone.launch opens DisclaimerActivity; scrolling its text to the
 * end reveals the confirm button, and confirming stores the acceptance, starts DashboardActivity
 * and finishes. A later launch then forwards straight to the dashboard. With the SIM not ready,
 * confirming stores nothing, and the next launch stays on the disclaimer.
 */
package cz.o2.mujsignal.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cz.o2.mujsignal.Phone;
import cz.o2.mujsignal.R;
import cz.o2.mujsignal.utils.LegalUtils;

/** Job 1: the launcher shows the terms, and accepting them opens the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class DisclaimerActivityTest {

    /** Scrolls the disclaimer to its end and confirms with the button that appears. */
    static void scrollAndConfirm(Activity disclaimer) {
        View fab = disclaimer.findViewById(R.id.fab);
        // The button starts hidden, so the text must be read to its end before confirming.
        assertEquals(View.GONE, fab.getVisibility());
        android.widget.ScrollView container = (android.widget.ScrollView) disclaimer.findViewById(R.id.disclaimerContainer);
        // If the text fit on the screen, the scroll could not move and the visibility check would
        // prove nothing.
        assertTrue("the text must be longer than the screen", container.getChildAt(0).getHeight() > container.getHeight());
        // Scrolling by the full content height reaches the end, because ScrollView clamps the
        // position to its range.
        container.scrollTo(0, container.getChildAt(0).getHeight());
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
    }

    @Test
    public void acceptingTheTermsOpensTheDashboardAndTheNextLaunchGoesStraightThere() throws Exception {
        Phone.setUp();
        Activity disclaimer = Phone.launch();
        assertTrue(disclaimer instanceof DisclaimerActivity);
        assertFalse(disclaimer.isFinishing());

        scrollAndConfirm(disclaimer);
        Intent next = shadowOf(disclaimer).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(disclaimer.isFinishing());
        assertTrue(LegalUtils.getTermsAccepted(Phone.app()));

        // With the acceptance stored, the launcher starts the dashboard at once and finishes
        // itself.
        Activity again = Phone.launch();
        assertEquals(DashboardActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void withoutAReadySimTheTermsStayUnacceptedAndTheDisclaimerStays() throws Exception {
        Phone.setUp();
        Phone.simReady(false);
        Activity disclaimer = Phone.launch();
        scrollAndConfirm(disclaimer);
        // Any started activity is consumed and ignored; only the stored flag decides the outcome.
        shadowOf(disclaimer).getNextStartedActivity();
        assertFalse(LegalUtils.getTermsAccepted(Phone.app()));

        Activity again = Phone.launch();
        // With the terms unaccepted, the launcher starts nothing and keeps the disclaimer open.
        assertNull(shadowOf(again).getNextStartedActivity());
        assertFalse(again.isFinishing());
    }
}
