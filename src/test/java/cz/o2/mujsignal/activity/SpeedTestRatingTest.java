/*
 * Checks the rating methods of SpeedTestActivity, each of which turns a measured figure into a
 * rating in half stars, and the row of star images the activity draws for a rating. The ping,
 * speed and stability ratings are called as plain methods on one created activity. The last test
 * reads the views that addTestMetric adds to the activity's layout.
 */
package cz.o2.mujsignal.activity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import cz.o2.mujsignal.utils.task.SpeedTestTask;
import cz.o2.mujsignal.utils.task.SpeedTestTaskDl;

/** The star ratings of a speed test, in half stars (6 is three stars). */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestRatingTest {

    /**
     * Robolectric builds and creates the activity for each test, since JUnit makes a new instance
     * of the class for every test method.
     */
    final SpeedTestActivity activity = Robolectric.buildActivity(SpeedTestActivity.class).create().get();

    static ArrayList<SpeedTestTask.SpeedTestSample> samples(float... speeds) {
        ArrayList<SpeedTestTask.SpeedTestSample> samples = new ArrayList<>();
        SpeedTestTask task = new SpeedTestTaskDl(RuntimeEnvironment.getApplication());
        // SpeedTestSample is an inner class, so it needs an enclosing task, and the download task
        // provides it. The first constructor argument goes 0, 200, 400 and so on, by index.
        for (int i = 0; i < speeds.length; i++) samples.add(task.new SpeedTestSample(i * 200L, speeds[i]));
        return samples;
    }

    @Test
    public void packetLossCountsLostPacketsFirstAndTheirShareFromTwoOn() {
        // With 0 and 10 the rating is 6, and with 1 and 10 it is 3. With the first argument at 2,
        // the rating rises with the second: 10 gives 0, 15 gives 1 and 30 gives 2.
        assertEquals(6, activity.getPingRating(0, 10));
        assertEquals(3, activity.getPingRating(1, 10));
        assertEquals(2, activity.getPingRating(2, 30));
        assertEquals(1, activity.getPingRating(2, 15));
        assertEquals(0, activity.getPingRating(2, 10));
    }

    @Test
    public void speedsAreRatedByTheirThresholds() {
        // A speed exactly at a threshold earns that threshold's rating, and a speed just past the
        // three-star mark still gives 3.
        assertEquals(6, activity.getSpeedDlRating(SpeedTestActivity.RATING_SPEED_DL_6STARS_THRESHOLD));
        assertEquals(3, activity.getSpeedDlRating(SpeedTestActivity.RATING_SPEED_DL_3STARS_THRESHOLD + 1));
        assertEquals(0, activity.getSpeedDlRating(SpeedTestActivity.RATING_SPEED_DL_1STARS_THRESHOLD - 1));
        assertEquals(5, activity.getSpeedUlRating(SpeedTestActivity.RATING_SPEED_UL_5STARS_THRESHOLD));
        assertEquals(1, activity.getSpeedUlRating(SpeedTestActivity.RATING_SPEED_UL_1STARS_THRESHOLD));
    }

    @Test
    public void stabilityIgnoresTheOutermostTenthOfSamples() {
        // steady samples with one outlier at each end: the outliers are cut off
        assertEquals(6, activity.getSpeedVariationRating(samples(1, 100, 100, 100, 100, 100, 100, 100, 100, 10000)));
        // These ten samples spread from 1 to 10000 and stay uneven after one sample is dropped at
        // each end, so they earn no stars.
        assertEquals(0, activity.getSpeedVariationRating(samples(1, 10, 100, 1000, 10000, 10, 100, 1000, 10000, 10000)));
    }

    @Test
    public void aMetricShowsFullHalfAndEmptyStars() {
        // A rating of 3 is one and a half stars. It is drawn as one full, one half and one empty
        // image, three in all.
        activity.addTestMetric("name", null, 3);
        android.view.ViewGroup stars = (android.view.ViewGroup) activity.findViewById(cz.o2.mujsignal.R.id.metricValue);
        assertEquals(3, stars.getChildCount());
        int[] expected = { cz.o2.mujsignal.R.drawable.ic_star_black_48dp, cz.o2.mujsignal.R.drawable.ic_star_half_black_48dp,
                cz.o2.mujsignal.R.drawable.ic_star_border_black_48dp };
        for (int i = 0; i < 3; i++) {
            // The drawable's shadow reports the resource each image was made from, which tells
            // full, half and empty stars apart.
            assertEquals(expected[i], org.robolectric.Shadows.shadowOf(((android.widget.ImageView) stars.getChildAt(i)).getDrawable()).getCreatedFromResId());
        }
    }
}
