/*
 * Adapts a label array, with an optional parallel TypedArray of drawable resources, to rows of the
 * navigation drawer. Both arrays are indexed by the same position, and the label count alone sets
 * the row count. getView shows an icon only for positions that have a value in the TypedArray,
 * tinted by getIcon.
 */
package cz.o2.mujsignal.utils.list;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cz.o2.mujsignal.R;

public class NavigationListAdapter extends BaseAdapter {

    protected String[] mLabels;
    /**
     * This is null when the labels-only constructor is used, and hasIcon then reports no icon for
     * every position.
     */
    protected TypedArray mIcons;
    protected Context mContext;

    public NavigationListAdapter(Context context, String[] labels, TypedArray icons) {
        this(context, labels);
        mIcons = icons;
    }

    public NavigationListAdapter(Context context, String[] labels) {
        mContext = context;
        mLabels = labels;
    }

    @Override
    public int getCount() {
        return mLabels.length;
    }

    @Override
    public String getItem(int position) {
        return mLabels[position];
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow the order of the label array.
        return position;
    }

    protected boolean hasIcon(int position) {
        return mIcons != null && mIcons.hasValue(position);
    }

    protected Drawable getIcon(int position) {
        // In this class getIcon is called only after hasIcon confirmed a value, so the -1 fallback
        // id is not reached here. The drawable is tinted with the R.color.dark_cold_gray colour in
        // SRC_ATOP mode, which keeps its alpha shape and replaces its colour.
        Drawable icon = ContextCompat.getDrawable(mContext, mIcons.getResourceId(position, -1));
        icon.setColorFilter(mContext.getResources().getColor(R.color.dark_cold_gray), PorterDuff.Mode.SRC_ATOP);
        return icon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(mContext);
            v = vi.inflate(R.layout.drawer_list_item, null);
        }

        String item = getItem(position);

        TextView name = (TextView) v.findViewById(R.id.navigationLabel);
        ImageView icon = (ImageView) v.findViewById(R.id.navigationIcon);

        name.setText(item);

        // A recycled row shows the icon again for a position that has one.
        if (!hasIcon(position)) {
            icon.setVisibility(View.GONE);
        } else {
            icon.setVisibility(View.VISIBLE);
            icon.setImageDrawable(getIcon(position));
        }

        return v;
    }
}
