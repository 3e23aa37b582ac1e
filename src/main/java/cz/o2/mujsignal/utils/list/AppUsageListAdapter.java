/*
 * Fills rows of the app usage list from the UsageItem objects held by the ArrayAdapter base.
 * getView reuses a recycled row or inflates the app row layout. It then sets the name, the usage
 * text, a progress bar for the share, an optional icon and, where the layout has one, the
 * privileged-app indicator.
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

public class AppUsageListAdapter extends UsageListAdapter {

    public AppUsageListAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public AppUsageListAdapter(Context context, int resource, List<UsageItem> items) {
        super(context, resource, items);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // A non-null convertView is reused as it is and its fields are overwritten below. A new
        // row is inflated without a parent, leaving the list to attach it.
        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.usage_list_item_app, null);
        }

        UsageItem item = getItem(position);

        // A null item leaves a recycled row showing its previous contents.
        if (item != null) {
            TextView itemName = (TextView) v.findViewById(R.id.appName);
            TextView itemValue = (TextView) v.findViewById(R.id.usageShare);
            ProgressBar itemShare = (ProgressBar) v.findViewById(R.id.usageShareProgress);
            ImageView icon = (ImageView) v.findViewById(R.id.icon);
            View privilegedIndicator = v.findViewById(R.id.allowanceExempt);

            itemName.setText(item.itemName);
            itemValue.setText(item.itemValue);
            // The share is a fraction scaled by 100 and rounded, so 0.237 gives 23.7 and then 24.
            // Math.round returns a long, hence the cast.
            itemShare.setProgress((int) Math.round(item.itemShare * 100));

            // Visibility is set in both branches so a recycled row does not keep the previous
            // item's icon.
            if (item.icon == null) {
                icon.setVisibility(View.GONE);
            } else {
                icon.setVisibility(View.VISIBLE);
                icon.setImageDrawable(item.icon);
            }

            // Checked for null because the layout may not contain the indicator. A recycled row
            // shows it only for a privileged app.
            if (privilegedIndicator != null) {
                privilegedIndicator.setVisibility(item.isPrivileged() ? View.VISIBLE : View.GONE);
            }
        }

        return v;
    }
}
