/*
 * Runs HuaweiApiCall actions one at a time. call starts a connector when none is active and
 * otherwise queues the action. Each completion clears the active connector, notifies the listener
 * and then starts the oldest queued call.
 */
package cz.o2.mujsignal.connector.huawei;

import android.content.Context;

import cz.o2.mujsignal.connector.huawei.v1.HuaweiAPIv1Client;

import java.net.InetAddress;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

public class HuaweiApiManager implements HuaweiApiConnector.HuaweiApiListener {

	protected HuaweiApiConnector mConnector;
	protected HuaweiActionResultListener mListener;
	protected Context mContext;
	protected HuaweiAPIv1Client mClient;
	protected ArrayList<HuaweiApiCall> mQueue;

	public HuaweiApiManager(Context con, InetAddress gateway) {
		mContext = con;
		mQueue = new ArrayList<HuaweiApiCall>();
		try {
			// If construction fails, mClient stays null and every call then completes without
			// running.
			mClient = new HuaweiAPIv1Client(con, gateway);
		} catch (XmlPullParserException e) {
		}
	}

	public void setListener(HuaweiActionResultListener listener) {
		mListener = listener;
	}

	public void call(HuaweiApiCall action) {
		if (action != null) {
			if (mConnector == null) {
				mConnector = new HuaweiApiConnector(mContext, mClient, action);
				mConnector.setListener(this);
				mConnector.execute();
			} else {
				mQueue.add(action);
			}
		}
	}

	@Override
	public void onActionResult(HuaweiApiCall result) {
		// Cleared before the listener runs, so a call the listener makes starts at once instead of
		// queuing.
		mConnector = null;
		if (mListener != null)
			mListener.onActionResult(result);
		nextAction();
	}

	@Override
	public void onCancelled(HuaweiApiCall result) {
		// Cancellation starts no queued calls; they wait until a later call completes.
		mConnector = null;
	}

	protected void nextAction() {
		// A call the listener started directly runs first; the waiting ones keep their order.
		if (mConnector == null && mQueue != null && mQueue.size() != 0) {
			HuaweiApiCall call = mQueue.remove(0);
			call(call);
		}
	}

	public interface HuaweiActionResultListener {
		public void onActionResult(HuaweiApiCall result);
	}
}
