/*
 * Shows a dialog preference whose positive button opens OptOutActivity, started from the
 * preference's own context; no result or stored value is handled in this class.
 */
package cz.o2.mujsignal.views;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import cz.o2.mujsignal.activity.OptOutActivity;

public class OptOutPreference extends DialogPreference {

    /**
     * Each constructor only forwards its arguments to the matching DialogPreference constructor
     * and adds no state of its own.
     */
    public OptOutPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public OptOutPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public OptOutPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OptOutPreference(Context context) {
        super(context);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button is acted on; any other button value reaches no branch and
        // starts nothing.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            getContext().startActivity(
                    new Intent(
                            getContext(),
                            OptOutActivity.class
                    )
            );
        }
    }
}
