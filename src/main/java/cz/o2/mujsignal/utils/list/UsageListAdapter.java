/*
 * Abstract ArrayAdapter of UsageItem that the app and network usage adapters extend. It adds no
 * behaviour, so each subclass supplies its own getView.
 */
package cz.o2.mujsignal.utils.list;

import android.content.Context;
import android.widget.ArrayAdapter;

import cz.o2.mujsignal.utils.usage.UsageItem;

import java.util.List;

public abstract class UsageListAdapter extends ArrayAdapter<UsageItem> {

    public UsageListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public UsageListAdapter(Context context, int resource, List<UsageItem> items) {
        super(context, resource, items);
    }
}
