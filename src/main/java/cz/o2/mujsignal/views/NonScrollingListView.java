/*
 * Shows every row of a ListAdapter as a child of a vertical LinearLayout, so each row keeps its
 * full height and an outer scroller does the scrolling. setAdapter moves the data-set observer to
 * the new adapter and rebuilds the rows. Each later data change discards every row and asks the
 * adapter for fresh ones.
 */
package cz.o2.mujsignal.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A list that lays out every row of its adapter at full height, for use inside a scrolling
 * container. The rows are built again whenever the adapter's data changes.
 */
public class NonScrollingListView extends LinearLayout {

	public interface OnItemClickListener {
		void onItemClick(ViewGroup parent, View view);
	}

	protected ListAdapter mAdapter;
	protected OnItemClickListener mItemClickListener;
	/**
	 * Both callbacks rebuild every row, and populate passes null as convertView, so no earlier row
	 * view is reused.
	 */
	protected final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			populate();
		}

		@Override
		public void onInvalidated() {
			populate();
		}
	};

	public NonScrollingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		populate();
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mItemClickListener = listener;
	}

	protected void populate() {
		removeAllViews();
		if (mAdapter == null) return;

		for (int i = 0; i < mAdapter.getCount(); i++) {
			final View row = mAdapter.getView(i, null, this);
			row.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener field is read at click time, so a listener set after populate
					// still receives clicks, and a null one ignores them.
					if (mItemClickListener != null) {
						mItemClickListener.onItemClick(NonScrollingListView.this, row);
					}
				}
			});
			addView(row);
		}
	}
}
