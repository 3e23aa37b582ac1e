package cz.o2.mujsignal.utils.chart;

import com.androidplot.xy.XYSeries;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Bar series of bytes (Y) per time bucket start in ms (X). Loaded data is added to what the series
 * already holds, so earlier loads stay visible; X values are kept in time order.
 */
public class XYLinkedSeries implements XYSeries {

	protected final String mTitle;
	/**
	 * A later load replaces a bucket with the same start rather than adding to it.
	 */
	protected final TreeMap<Long, Long> mBuckets = new TreeMap<>();
	protected List<Long> mKeys = new ArrayList<>();

	public XYLinkedSeries(String title) {
		mTitle = title;
	}

	public synchronized void putAll(Map<Long, Long> buckets) {
		mBuckets.putAll(buckets);
		// This snapshot maps index i to the i-th earliest bucket for getX and getY. For example,
		// keys {0, 60000} give getX(1) = 60000.
		mKeys = new ArrayList<>(mBuckets.keySet());
	}

	@Override
	public synchronized int size() {
		return mKeys.size();
	}

	@Override
	public synchronized Number getX(int index) {
		return mKeys.get(index);
	}

	@Override
	public synchronized Number getY(int index) {
		return mBuckets.get(mKeys.get(index));
	}

	@Override
	public String getTitle() {
		return mTitle;
	}
}
