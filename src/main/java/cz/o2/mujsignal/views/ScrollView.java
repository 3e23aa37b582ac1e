/*
 * Passes each change of scroll position to one listener, after the framework's own handling. The
 * listener gets this view with the new and old horizontal and vertical offsets; with no listener
 * set, nothing is passed on.
 */
package cz.o2.mujsignal.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

/**
 * A ScrollView that reports its scrolling to its own listener on every API level.
 */
public class ScrollView extends android.widget.ScrollView {

	public interface OnScrollChangeListener {
		void onScrollChange(ViewGroup v, int l, int t, int oldl, int oldt);
	}

	protected OnScrollChangeListener mScrollListener;

	public ScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollChangeListener(OnScrollChangeListener listener) {
		mScrollListener = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mScrollListener != null) {
			mScrollListener.onScrollChange(this, l, t, oldl, oldt);
		}
	}
}
