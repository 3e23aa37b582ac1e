/*
 * Shows stored speed test results in a RecyclerView, one row per ResultHandler in a ResultList.
 * Each row gets the download and upload speeds, a network label and a formatted time, all read
 * from the result's database columns. setItems and appendItems change the data without notifying
 * the view, so callers must call notifyDataSetChanged or a related method themselves. clear
 * empties the list and sends the notification itself.
 */
package cz.o2.mujsignal.utils.list;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import cz.o2.mujsignal.R;
import cz.o2.mujsignal.utils.Presentation;
import cz.o2.mujsignal.utils.database.Database;
import cz.o2.mujsignal.utils.database.ResultHandler;
import cz.o2.mujsignal.utils.database.ResultList;
import cz.o2.mujsignal.utils.device.NetworkInfoProvider;

public class SpeedTestResultListAdapter extends RecyclerView.Adapter<SpeedTestResultListAdapter.ViewHolder> {
    protected Context context;
    /**
     * The list starts empty, so appendItems and clear work before setItems is called. After
     * setItems it is the caller's own list object, which appendItems and clear then modify.
     */
    private ResultList items;

    public SpeedTestResultListAdapter(Context context) {
        this.context = context;
        items = new ResultList();
    }

    public void setItems(ResultList items) {
        this.items = items;
    }

    public void appendItems(ResultList items) {
        this.items.addAll(items);
    }

    public ResultHandler getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public SpeedTestResultListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.speedtest_list_item, parent, false);
        // The holder looks up its four TextViews once, so binding only has to set text.
        SpeedTestResultListAdapter.ViewHolder vh = new SpeedTestResultListAdapter.ViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(SpeedTestResultListAdapter.ViewHolder holder, int position) {
        ResultHandler item = getItem(position);

        Double sp_ul = item.getDouble(Database.COL_TEST_AVG_SPEED_UL);
        Double sp_dl = item.getDouble(Database.COL_TEST_AVG_SPEED_DL);
        long time = item.getLong(Database.COL_TEST_TIMESTAMP);
        String ntwName = item.getString(Database.COL_TEST_NETWORK_NAME);
        String ntwType = item.getString(Database.COL_TEST_NETWORK_TYPE);

        if (sp_dl != null) {
            holder.speedDl.setText(Presentation.getHumanReadableDataNumberBinary(sp_dl, 1, 2));
        } else {
            holder.speedDl.setText("--");
        }

        // Unlike download, an upload of zero also shows "--". The Double is unboxed for the
        // comparison, so 0.0 counts as zero.
        if (sp_ul != null && sp_ul != 0) {
            holder.speedUl.setText(Presentation.getHumanReadableDataNumberBinary(sp_ul, 1, 2));
        } else {
            holder.speedUl.setText("--");
        }

        // Only Wi-Fi results show the network name; others show the network type
        if (!NetworkInfoProvider.NETWORK_TYPE_WIFI.equals(ntwType)) {
            // A null type is not Wi-Fi either, so the name becomes null and the row shows "--".
            ntwName = ntwType;
        }

        if (ntwName != null) {
            holder.network.setText(ntwName);
        } else {
            holder.network.setText("--");
        }

        // The stored timestamp is formatted with the application context obtained from the
        // adapter's context.
        holder.timestamp.setText(Presentation.formatDateTime(context.getApplicationContext(), time));
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so a row's id changes when items are inserted ahead of it.
        return position;
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView speedDl, speedUl, network, timestamp;

        public ViewHolder(final ViewGroup view) {
            super(view);

            this.speedDl = (TextView) view.findViewById(R.id.speedDown);
            this.speedUl = (TextView) view.findViewById(R.id.speedUp);
            this.network = (TextView) view.findViewById(R.id.network);
            this.timestamp = (TextView) view.findViewById(R.id.date);
        }
    }
}
