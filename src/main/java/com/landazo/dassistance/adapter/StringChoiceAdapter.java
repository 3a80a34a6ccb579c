/*
 * Lists strings in an AdapterView, drawing the one at selectedPosition in a bold asset font and
 * the rest in the regular one.
 */
package com.landazo.dassistance.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.landazo.dassistance.R;

import java.util.ArrayList;

public class StringChoiceAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<String> items;

    private Typeface regularFont;
    private Typeface selectedFont;

    /**
     * -1 matches no row, so nothing is highlighted.
     */
    private int selectedPosition = -1;

    public StringChoiceAdapter(Context ctx, ArrayList<String> listText, int position) {
        context = ctx;
        regularFont = Typeface.createFromAsset(context.getAssets(), "fonts/HYGothic_A1_400.otf");
        selectedFont = Typeface.createFromAsset(context.getAssets(), "fonts/HYGothic_A1_800.otf");

        items = listText;
        selectedPosition = position;
    }

    /**
     * Only stores the index; rows already on screen change only after the adapter is notified or
     * the rows are redrawn.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // A fresh row is inflated on each call, against the parent so its layout params apply but
        // without attaching it; the Context must be an Activity for this cast.
        View convertView = ((Activity)context).getLayoutInflater().inflate(R.layout.maintenance_item_list_item, viewGroup, false);
        TextView tvName = (TextView)convertView.findViewById(R.id.tv_item_name);
        tvName.setText(items.get(position));
        if (position == selectedPosition) {
            tvName.setTypeface(selectedFont);
        } else {
            tvName.setTypeface(regularFont);
        }
        return convertView;
    }
}
