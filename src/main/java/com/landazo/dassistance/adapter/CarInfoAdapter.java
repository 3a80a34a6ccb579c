/*
 * Displays each CarInfoField as a card with its title and value in two asset fonts, and adds one
 * footer row after the last card. getItemViewType picks a layout per position, onCreateViewHolder
 * inflates that layout and builds a VehicleViewHolder for it, and onBindViewHolder fills only card
 * holders. setVehicles replaces the whole list and redraws every row.
 */
package com.landazo.dassistance.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.landazo.dassistance.R;
import com.landazo.dassistance.model.CarInfoField;

import java.util.ArrayList;

/**
 * Shows one card per vehicle field followed by a single footer row.
 */
public class CarInfoAdapter extends RecyclerView.Adapter {
    
    /**
     * Loaded once in the constructor and reused for every bind, so fonts are not read from the
     * assets per row.
     */
    private Typeface titleFont;
    private Typeface valueFont;

    /**
     * Field count of the current list, taken at construction and in setVehicles. Positions below
     * it are cards and the rest is the footer.
     */
    private int dataCount = 1;
    /**
     * Held by reference. getItemCount reads its size on each call, while bindItem reads entries by
     * position.
     */
    ArrayList<CarInfoField> vehicles;

    private Context context;

    /**
     * The list must be non-null, because its size is read here to set dataCount.
     */
    public CarInfoAdapter(Context context, ArrayList<CarInfoField> vehicles) {
        this.context = context;
        this.vehicles = vehicles;
        titleFont = Typeface.createFromAsset(context.getAssets(), "fonts/HYGothic_A1_600.otf");
        valueFont = Typeface.createFromAsset(context.getAssets(), "fonts/HYGothic_A1_800.otf");
        dataCount = vehicles.size();
    }

    @Override
    public int getItemCount() {
        // One extra slot for the footer. With five fields this returns 6, and position 5 is the
        // footer.
        return vehicles.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The layout resource id is the view type, so onCreateViewHolder inflates it directly.
        return (position < dataCount) ? R.layout.vehicle_card : R.layout.vehicle_card_footer;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // viewType is one of the two layout ids returned by getItemViewType, so it can be passed
        // straight to the inflater.
        return inflateViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because inflateViewHolder is the only place this adapter creates holders.
        bindItem((VehicleViewHolder) viewHolder, position);
    }

    /**
     * Bind item in list view
     * @param holder ViewHolder corresponding
     * @param position position in list of item
     */
    public void bindItem(VehicleViewHolder holder, int position) {
        // Footer holders have null title and value fields, so only card positions may be bound.
        if (position < dataCount) {
            // With three fields, positions 0 to 2 read vehicles.get(0) to get(2) here, and
            // position 3, the footer, skips this block.
            CarInfoField item = vehicles.get(position);
            holder.title.setText(item.getTitle());
            holder.title.setTypeface(titleFont);
            holder.value.setText(item.getValue());
            holder.value.setTypeface(valueFont);
        }
    }

    /**
     * set data
     * @param vehiclez new list of vehicle fields
     */
    public void setVehicles(ArrayList<CarInfoField> vehiclez) {
        // The new list and its count are stored before the redraw, so every rebind sees the new
        // size.
        vehicles = vehiclez;
        dataCount = vehiclez.size();
        // notifyDataSetChanged rebinds every visible position, including the footer.
        this.notifyDataSetChanged();
    }

    /**
     * Create view holder
     * @param viewGroup - view group of item
     * @param layout - layout for view
     * @return view holder
     */
    public VehicleViewHolder inflateViewHolder(ViewGroup viewGroup, int layout) {
        // attachToRoot is false because RecyclerView attaches the view itself. The parent is
        // passed only so the layout's parameters are resolved against it.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(layout, viewGroup, false);
        // The layout id goes to the holder so it knows whether to look up the card views.
        return new VehicleViewHolder(view, layout);
    }

    /**
     * VehicleViewHolder
     */
    public static class VehicleViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private TextView value;
        private ImageView icon;
        private CardView card;

        /**
         * layout must be one of the two ids from getItemViewType. Any other value also leaves
         * every field null.
         */
        public VehicleViewHolder(View itemView, int layout) {
            super(itemView);
            // Only the card layout has these views. A footer holder leaves all four fields null.
            if (layout == R.layout.vehicle_card) {
                title = (TextView) itemView.findViewById(R.id.tv_item_title);
                value = (TextView) itemView.findViewById(R.id.tv_item_value);
                icon = (ImageView) itemView.findViewById(R.id.iv_list_icon);
                card = (CardView) itemView.findViewById(R.id.card_view_vehicle);
            }
        }
    }
}
