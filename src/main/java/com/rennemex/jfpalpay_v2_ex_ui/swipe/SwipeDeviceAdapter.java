/*
 * The readers found by the scan, one row each: a device is "name&mac&model&terminal", and its row
 * shows the name.
 */
package com.rennemex.jfpalpay_v2_ex_ui.swipe;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennemex.jfpalpay_v2_ui.util.ScreenMetrics;

import java.util.List;

/**
 * Backs a list view with the caller's device list, held by reference rather than copied, so count
 * and items follow that list as it stands; each row is a padded TextView showing one entry.
 */
public class SwipeDeviceAdapter extends BaseAdapter {
    private final Context context;
    private final List<String> devices;

    public SwipeDeviceAdapter(Context context, List<String> devices) {
        this.context = context;
        this.devices = devices;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public String getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only the row's position, so it shifts when entries are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only when it is a TextView; otherwise a new one is built.
        TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        int padding = ScreenMetrics.dpToPx(context, 16);
        row.setPadding(padding, padding, padding, padding);
        row.setTextSize(16);
        // The text before the first "&" is shown: "A&B&C&D" gives "A", and an entry without "&"
        // shows whole.
        row.setText(getItem(position).split("&")[0]);
        return row;
    }
}
