/*
 * Fills rows of the network usage list from UsageItem objects in the same way as the app usage
 * adapter, but with the network row layout. Each row shows the name, a type line taken from the
 * item's description, the usage text, a progress bar for the share and an optional icon.
 */
package cz.o2.mujsignal.utils.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cz.o2.mujsignal.R;
import cz.o2.mujsignal.utils.usage.UsageItem;

import java.util.List;

public class NetworkUsageListAdapter extends UsageListAdapter {

    public NetworkUsageListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public NetworkUsageListAdapter(Context context, int resource, List<UsageItem> items) {
        super(context, resource, items);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // A null convertView means no row is available to recycle, so the network row layout is
        // inflated without a parent.
        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.usage_list_item_network, null);
        }

        UsageItem item = getItem(position);

        // A null item leaves a recycled row showing its previous contents.
        if (item != null) {
            TextView itemName = (TextView) v.findViewById(R.id.ntwName);
            TextView itemType = (TextView) v.findViewById(R.id.ntwType);
            TextView itemValue = (TextView) v.findViewById(R.id.usageShare);
            ProgressBar itemShare = (ProgressBar) v.findViewById(R.id.usageShareProgress);
            ImageView icon = (ImageView) v.findViewById(R.id.icon);

            itemName.setText(item.itemName);
            itemValue.setText(item.itemValue);
            itemType.setText(item.itemDescription);
            // The fractional share is multiplied by 100 and rounded for the bar, so 0.5 gives 50.
            // Math.round returns a long, hence the cast.
            itemShare.setProgress((int) Math.round(item.itemShare * 100));

            // A recycled row shows the icon again for items that have one.
            if (item.icon == null) {
                icon.setVisibility(View.GONE);
            } else {
                icon.setVisibility(View.VISIBLE);
                icon.setImageDrawable(item.icon);
            }
        }

        return v;
    }
}
