/*
 * Shows sub-menu items as cards with a title in the bold font and a description in the regular
 * one, on a single card layout. Binding reads the list at the given position, and setItems
 * replaces the list and rebinds every row.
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
import com.landazo.dassistance.model.MenuItem;

import java.util.ArrayList;

/**
 * Adapter of SubMenu list
 */
public class SubMenuAdapter extends RecyclerView.Adapter<SubMenuAdapter.SubMenuHolder> {

    private Context context;
    /**
     * Read on every bind. In-place changes show only after the adapter is notified.
     */
    ArrayList<MenuItem> items;

    private Typeface regularFont, boldFont;

    public SubMenuAdapter(Context context, ArrayList<MenuItem> items) {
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
        // One layout for every row. inflateCard inflates this id directly.
        return R.layout.adas_sub_menu_card;
    }

    @Override
    public SubMenuHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateCard(parent, viewType);
    }

    @Override
    public void onBindViewHolder(SubMenuHolder holder, int position) {
        bindHolder(holder, position);
    }

    public void bindHolder(SubMenuHolder holder, int position) {
        // RecyclerView binds only positions below getItemCount, so this lookup stays within the
        // list.
        MenuItem item = items.get(position);

        holder.titleView.setText(item.getTitle());
        holder.titleView.setTypeface(boldFont);

        holder.descView.setText(item.getDescription());
        holder.descView.setTypeface(regularFont);
    }

    public void setItems(ArrayList<MenuItem> items) {
        this.items = items;
        // A full refresh redraws all visible cards from the new list.
        notifyDataSetChanged();
    }

    public SubMenuHolder inflateCard(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(viewType, parent, false);
        return new SubMenuHolder(v, viewType);
    }

    public static class SubMenuHolder extends RecyclerView.ViewHolder {
        private TextView titleView, descView;

        /**
         * The title and description views are looked up once and reused on each rebind.
         */
        public SubMenuHolder(View v, int viewType) {
            super(v);
            titleView = (TextView) v.findViewById(R.id.tv_menu_title);
            descView = (TextView) v.findViewById(R.id.tv_menu_desc);
        }
    }
}
