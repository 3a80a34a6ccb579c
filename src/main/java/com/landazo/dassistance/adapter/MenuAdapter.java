/*
 * Shows menu entries as cards with a title, a description and a value, all on one card layout.
 * Each bind reads the current list at the given position, and setItems swaps the list and triggers
 * a full redraw, so replacing the list through setItems is what makes new entries appear.
 */
package com.landazo.dassistance.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landazo.dassistance.R;
import com.landazo.dassistance.model.MenuEntry;

import java.util.ArrayList;

/**
 * Adapter of Menu list
 */
public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuHolder> {

    private Context context;
    /**
     * Read on every bind. Changes made to this list in place appear only after the adapter is
     * notified.
     */
    ArrayList<MenuEntry> items;

    private Typeface regularFont, boldFont;

    public MenuAdapter(Context context, ArrayList<MenuEntry> items) {
        this.context = context;
        this.items = items;

        regularFont = Typeface.createFromAsset(this.context.getAssets(), "fonts/HYGothic_A1_400.otf");
        boldFont = Typeface.createFromAsset(this.context.getAssets(), "fonts/HYGothic_A1_600.otf");
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // One layout serves every row, and its id is also the resource inflated in inflateCard.
        return R.layout.adas_menu_card;
    }

    @Override
    public MenuHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateCard(parent, viewType);
    }

    @Override
    public void onBindViewHolder(MenuHolder holder, int position) {
        bindHolder(holder, position);
    }

    public void bindHolder(MenuHolder holder, int position) {
        // RecyclerView passes only positions below getItemCount, so the lookup stays within the
        // list.
        MenuEntry item = items.get(position);

        holder.titleView.setText(item.getTitle());
        holder.titleView.setTypeface(boldFont);

        holder.descView.setText(item.getDescription());
        holder.descView.setTypeface(regularFont);

        holder.valueView.setText(item.getValue());
        holder.valueView.setTypeface(boldFont);
    }

    public void setItems(ArrayList<MenuEntry> items) {
        this.items = items;
        // A full refresh rebinds every visible card from the new list.
        notifyDataSetChanged();
    }

    public MenuHolder inflateCard(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(viewType, parent, false);
        return new MenuHolder(v, viewType);
    }

    public static class MenuHolder extends RecyclerView.ViewHolder {
        private TextView titleView, descView, valueView;

        /**
         * The three text views are looked up once per holder and reused on every rebind.
         */
        public MenuHolder(View v, int viewType) {
            super(v);
            titleView = (TextView) v.findViewById(R.id.tv_menu_title);
            descView = (TextView) v.findViewById(R.id.tv_menu_desc);
            valueView = (TextView) v.findViewById(R.id.tv_menu_value);
        }
    }

}
