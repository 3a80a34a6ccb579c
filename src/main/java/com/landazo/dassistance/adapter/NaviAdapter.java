/*
 * Backs a plain list of apps, each row showing the app's icon and name. The entry at index
 * selected is drawn in the bold font and the others in the regular one. updateItems replaces the
 * list and the selected index together, then redraws. getView inflates a new row on every call,
 * using the context as an Activity to get its inflater.
 */
package com.landazo.dassistance.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.landazo.dassistance.R;
import com.landazo.dassistance.model.AppInfo;

import java.util.ArrayList;

public class NaviAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<AppInfo> items;
    /**
     * Index of the highlighted row. -1, or any index outside the list, highlights none.
     */
    private int selected = -1;

    private Typeface regularFont, boldFont;

    public NaviAdapter(Context context, ArrayList<AppInfo> items, int selected) {
        this.context = context;

        regularFont = Typeface.createFromAsset(this.context.getAssets(), "fonts/HYGothic_A1_400.otf");
        boldFont = Typeface.createFromAsset(this.context.getAssets(), "fonts/HYGothic_A1_800.otf");

        this.items = items;
        this.selected = selected;
    }

    public void updateItems(ArrayList<AppInfo> items, int selected) {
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
        // The cast requires the adapter to be built with an Activity. Any other Context throws
        // ClassCastException here.
        LayoutInflater layoutInflater = ((Activity)context).getLayoutInflater();
        // Inflated against the list's parent without attaching it, so the row's XML layout params
        // apply. The passed view is not reused.
        View myView = layoutInflater.inflate(R.layout.custom_navi_list_item, viewGroup, false);
        ImageView imageView_icon = (ImageView)myView.findViewById(R.id.iv_navi_icon);
        // Each AppInfo supplies its own icon drawable and name.
        Drawable icon = this.items.get(i).getIcon();
        imageView_icon.setImageDrawable(icon);

        TextView txtView_name = (TextView)myView.findViewById(R.id.txtv_navi_name);
        txtView_name.setText(this.items.get(i).getName());

        // selected row is shown in the bold font
        if (i == selected) {
            txtView_name.setTypeface(boldFont);
        } else {
            txtView_name.setTypeface(regularFont);
        }
        return myView;
    }
}
