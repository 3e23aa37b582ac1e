/*
 * Applies the same terms check as TermsAwareBroadcastReceiver, but extends
 * WakefulBroadcastReceiver so that subclasses can call startWakefulService. When the terms are not
 * accepted, nothing is started and no wake lock is taken.
 */
package cz.o2.mujsignal.modules.receiver;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import cz.o2.mujsignal.utils.LegalUtils;
import cz.o2.mujsignal.utils.LogUtil;

public abstract class TermsAwareWakefulBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (!LegalUtils.getTermsAccepted(context.getApplicationContext())) {
            LogUtil.e("Not starting - terms not accepted");
        } else {
            onHandleBroadcast(context, intent);
        }
    }

    abstract public void onHandleBroadcast(Context context, Intent intent);
}
