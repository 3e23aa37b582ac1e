/*
 * Base for receivers that act only after the terms are accepted. onReceive is final, so subclasses
 * cannot skip the check. onHandleBroadcast is called only once the terms are accepted; otherwise
 * the broadcast is logged and dropped.
 */
package cz.o2.mujsignal.modules.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cz.o2.mujsignal.utils.LegalUtils;
import cz.o2.mujsignal.utils.LogUtil;

public abstract class TermsAwareBroadcastReceiver extends BroadcastReceiver {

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
