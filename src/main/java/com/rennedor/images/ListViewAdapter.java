/*
 * Adapts a list of ResParams to the resolution popup. Each entry gets one TextView row, coloured
 * by the entry's marked flag.
 */
package com.rennedor.images;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rennedor.config.ResParams;
import com.tony.molink.yflook.R;

import java.util.List;

/** The resolution popup's rows; the stored resolution is shown in the highlight colour. */
public class ListViewAdapter extends BaseAdapter {
    private final List<ResParams> list;
    private final Context context;

    /**
     * The list reference is kept as given, so later changes to it show once the adapter is told
     * its data changed.
     */
    public ListViewAdapter(List<ResParams> list, Context context) {
        this.list = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is. The row layout's root must be a TextView, or this
        // cast fails.
        TextView text = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_resolution, parent, false));
        ResParams item = list.get(position);
        text.setText(item.getParams());
        // The colour is set on every bind because a recycled row may still carry the colour of the
        // entry it showed before.
        text.setTextColor(context.getResources().getColor(
                item.isTextColo() ? R.color.res_marked : R.color.res_plain));
        return text;
    }
}
