/*
 * Shows stored speed test results as a paged list. Each onStart clears the list, sets the paging
 * cursor to the current time and loads a first batch with GetSpeedTestsTask, passing it the
 * cursor. onResults appends the batch and moves the cursor to the timestamp of its last row, and
 * scrolling to the final item asks for the next batch. An empty batch ends paging, and a progress
 * dialog covers each load and can cancel it.
 */
package cz.o2.mujsignal.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AbsListView;

import cz.o2.mujsignal.R;
import cz.o2.mujsignal.utils.database.Database;
import cz.o2.mujsignal.utils.database.ResultHandler;
import cz.o2.mujsignal.utils.database.ResultList;
import cz.o2.mujsignal.utils.list.SpeedTestResultListAdapter;
import cz.o2.mujsignal.utils.task.GetSpeedTestsTask;

public class SpeedTestHistoryActivity extends BaseActivity implements GetSpeedTestsTask.GetSpeedTestTaskListener, DialogInterface.OnCancelListener {

	/**
	 * Rows appended since onStart; used only to show the no-data view when the first batch is
	 * empty.
	 */
	protected int mLoaded = 0;
	protected ProgressDialog mProgressDialog;
	protected GetSpeedTestsTask mTask;
	/**
	 * Cursor handed to each task run: the current time for the first batch, then the test
	 * timestamp of the last row received.
	 */
	protected Long mLastRowTimestamp;

	protected View mNoDataYet;

	protected RecyclerView mTestHistoryList;
	protected SpeedTestResultListAdapter testHistoryViewAdapter;
	protected LinearLayoutManager mLayoutManager;

	protected int mPreviousLast = -1;
	protected boolean nothingLeftToLoad = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_speedtest_history);
		setToolbarView(R.id.toolbar);

		setSupportActionBar(mToolbar);

		mNoDataYet = findViewById(R.id.noDataYet);

		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});

		CollapsingToolbarLayout layout = (CollapsingToolbarLayout) findViewById(R.id.collapsingToolbar);

		layout.setTitle(getString(R.string.speedtest_history_title));
		layout.invalidate();

		mLayoutManager = new LinearLayoutManager(this);
		testHistoryViewAdapter = new SpeedTestResultListAdapter(getApplicationContext());

		mTestHistoryList = (RecyclerView) findViewById(R.id.list);
		mTestHistoryList.setLayoutManager(mLayoutManager);
		mTestHistoryList.setAdapter(testHistoryViewAdapter);
	}

	@Override
	public void onStart() {
		super.onStart();

		mLastRowTimestamp = System.currentTimeMillis();
		mLoaded = 0;
		nothingLeftToLoad = false;

		mNoDataYet.setVisibility(View.GONE);

		if(mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setMessage(getString(R.string.speedtest_history_loading));
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setOnCancelListener(this);
		}

		testHistoryViewAdapter.clear();

		mTestHistoryList.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				if(
					!nothingLeftToLoad &&
					testHistoryViewAdapter.getItemCount() != 0
				) {
					int lastVisibleItemPosition = mLayoutManager.findLastCompletelyVisibleItemPosition();
					// Loads when the last completely visible item is the adapter's last; for
					// example, with 20 items, position 19 must be fully visible.
					if(lastVisibleItemPosition != RecyclerView.NO_POSITION && lastVisibleItemPosition == recyclerView.getAdapter().getItemCount() - 1) {
						loadMoreResults();
					}
				}
			}
		});

		loadMoreResults();
	}

	public void loadMoreResults() {
		// A running task (mTask non-null) or an exhausted history blocks another request, so
		// repeated scroll events start at most one load.
		if(mTask == null && !nothingLeftToLoad) {
			mProgressDialog.show();

			mTask = new GetSpeedTestsTask(getApplicationContext());
			mTask.setListener(this);
			mTask.execute(mLastRowTimestamp);
		}
	}

	@Override
	public void onResults(ResultList results) {
		// Cleared first so the next scroll can start another load.
		mTask = null;
		if(mProgressDialog != null) {
			mProgressDialog.dismiss();
		}

		if(results == null || results.size() == 0) {
			if(mLoaded == 0) {
				mNoDataYet.setVisibility(View.VISIBLE);
			}

			// An empty or null batch is taken as the end of the history; no further loads run
			// until onStart resets the flag.
			nothingLeftToLoad = true;

		} else {
			mLoaded += results.size();
			testHistoryViewAdapter.appendItems(results);
			testHistoryViewAdapter.notifyDataSetChanged();

			ResultHandler last = results.get(results.size() - 1);
			mLastRowTimestamp = last.getLong(Database.COL_TEST_TIMESTAMP);
		}
	}

	@Override
	public void onCancelled() {
		if(mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if(mTask != null) {
			// Cancelling the dialog cancels the task and clears mTask, so a later scroll or
			// loadMoreResults can retry with the same cursor.
			mTask.cancel(true);
		}

		mTask = null;
	}

	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		if(nothingLeftToLoad) {
			return;
		}

		// For example, first 10 and visible 5 give 15, matching a total of 15; mPreviousLast stops
		// the same total from triggering a second load.
		final int lastItem = firstVisibleItem + visibleItemCount;

		if(lastItem == totalItemCount) {
			if(mPreviousLast != lastItem) {
				mPreviousLast = lastItem;

				loadMoreResults();
			}
		}
	}
}
