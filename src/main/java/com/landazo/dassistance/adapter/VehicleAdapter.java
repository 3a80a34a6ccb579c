/*
 * Backs a plain list of vehicle descriptions. The row at index selected uses the bold font and the
 * others the regular one. updateItems replaces the list and the selection together, then redraws.
 * getView inflates a new row on every call and casts the context to Activity to reach its layout
 * inflater.
 */
package com.landazo.dassistance.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.landazo.dassistance.R;

import java.util.ArrayList;

public class VehicleAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<String> items;
    /**
     * Index of the highlighted vehicle. -1, or any index outside the list, highlights none.
     */
    private int selected = -1;

    private Typeface regularFont, boldFont;

    public VehicleAdapter(Context context, ArrayList<String> items, int selected) {
        this.context = context;

        this.regularFont = Typeface.createFromAsset(this.context.getAssets(), "fonts/HYGothic_A1_400.otf");
        this.boldFont = Typeface.createFromAsset(this.context.getAssets(), "fonts/HYGothic_A1_800.otf");

        this.items = items;
        this.selected = selected;
    }

    public void updateItems(ArrayList<String> items, int selected) {
        this.selected = selected;
        this.items = items;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        // Row ids are positions.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // The context must be an Activity; any other Context throws ClassCastException here.
        LayoutInflater layoutInflater = ((Activity)context).getLayoutInflater();
        // Inflated without a parent and without reusing the passed view, so each call builds a
        // fresh row.
        View myView = layoutInflater.inflate(R.layout.custom_vehicle_list_item, null, true);
        TextView txtView_unitName = (TextView)myView.findViewById(R.id.txtv_desc);
        txtView_unitName.setText(this.items.get(i));

        // selected row is shown in the bold font
        if (i == selected) {
            txtView_unitName.setTypeface(this.boldFont);
        } else {
            txtView_unitName.setTypeface(this.regularFont);
        }
        return myView;
    }
}
