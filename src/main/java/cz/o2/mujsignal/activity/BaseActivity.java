package cz.o2.mujsignal.activity;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;

import cz.o2.mujsignal.R;

/**
 * Base activity provides functionality regarding setup common for all activities in application.
 */
public class BaseActivity extends AppCompatActivity {
    protected Toolbar mToolbar;

    /**
     * Sets toolbar with all needed functionality to activity.
     *
     * @param toolbarResourceId resource id of toolbar
     */
    protected void setToolbarView(int toolbarResourceId) {
        // The id must point to a Toolbar in the current layout; a missing view makes the calls
        // below throw a NullPointerException.
        this.mToolbar = (Toolbar) findViewById(toolbarResourceId);
        // The arrow is tinted with SRC_ATOP, so its shape is kept and only its colour changes.
        Drawable backArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_mtrl_am_alpha);
        backArrow.setColorFilter(getResources().getColor(R.color.rich_blue), PorterDuff.Mode.SRC_ATOP);
        mToolbar.setNavigationIcon(backArrow);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * Sets toolbar title.
     *
     * @param titleResourceId string resource id of the title
     */
    protected void setToolbarTitle(int titleResourceId) {
        // Safe to call before setToolbarView; the title is then silently ignored.
        if (this.mToolbar != null) {
            this.mToolbar.setTitle(titleResourceId);
        }
    }

    protected int getThemeColor(int id, int defcolor) {
        TypedValue ta = new TypedValue();
        getTheme().resolveAttribute(id, ta, true);

        // Only colour-typed attributes are accepted; references, dimensions or unresolved ids fall
        // back to the default.
        if (ta.type >= TypedValue.TYPE_FIRST_COLOR_INT && ta.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return ta.data;
        } else {
            return defcolor;
        }
    }
}
