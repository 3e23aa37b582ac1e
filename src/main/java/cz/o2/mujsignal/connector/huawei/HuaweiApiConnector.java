/*
 * Runs one HuaweiApiCall on a background thread through AsyncTask. On completion or cancellation
 * it reports the same call object, now holding its Result or Error, to a listener.
 */
package cz.o2.mujsignal.connector.huawei;

import android.content.Context;
import android.os.AsyncTask;

public class HuaweiApiConnector extends AsyncTask<Void, Void, Object> {

	protected Context mContext;
	protected HuaweiApiClient mClient;
	protected HuaweiApiCall mAction;
	protected HuaweiApiListener mListener;
	
	public HuaweiApiConnector(Context con, HuaweiApiClient client, HuaweiApiCall action) {
		mContext = con;
		mClient = client;
		mAction = action;
	}
	
	public void setListener(HuaweiApiListener listener) {
		mListener = listener;
	}
	
	@Override
	protected Object doInBackground(Void... params) {
		// Without an action or a client nothing runs, and the listener still receives mAction with
		// Result and Error unset.
		if (mAction != null && mClient != null) {
			mAction.call(mClient);
			return mAction;
		} else {
			return null;
		}
	}
	
	@Override
    protected void onPostExecute(Object result) {
		if (mListener != null)
			mListener.onActionResult(mAction);
	}
	
	@Override
	protected void onCancelled() {
		if (mListener != null)
			mListener.onCancelled(mAction);
	}
	
	public interface HuaweiApiListener {
		public void onActionResult(HuaweiApiCall result);
		public void onCancelled(HuaweiApiCall action);
	}
}
