/*
 * Lists alert settings as cards. Each card has a title and, depending on the item's kind, one of
 * two toggle buttons bound to the item's enabled flag. A toggle change first writes the new state
 * into the item in the list and then reports the view, position and state to the ToggleListener.
 * Because the list holds the state, rebinding a recycled row restores what the user chose.
 * setItems replaces the list and redraws every row.
 */
package com.landazo.dassistance.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.landazo.dassistance.R;
import com.landazo.dassistance.model.AdasAlert;

import java.util.ArrayList;

public class ExtraMenuAdapter extends RecyclerView.Adapter<ExtraMenuAdapter.ExtraMenuHolder> {

    private Context context;
    /**
     * Called on every user toggle without a null check, so it must be supplied.
     */
    private ToggleListener listener;
    ArrayList<AdasAlert> items;

    private Typeface regularFont, boldFont;

    public ExtraMenuAdapter(Context context, ToggleListener listener, ArrayList<AdasAlert> items) {
        this.context = context;
        this.listener = listener;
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
        return R.layout.adas_extra_menu_card;
    }

    @Override
    public ExtraMenuHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateCard(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ExtraMenuHolder holder, int position) {
        bindCard(holder, position);
    }

    public void bindCard(ExtraMenuHolder holder, final int position) {
        final AdasAlert item = items.get(position);
        holder.titleView.setText(item.getTitle());
        holder.titleView.setTypeface(boldFont);

        // kind 1 uses the first toggle style, kind 2 the labelled one, others show no toggle
        if (item.getKind() == 1) {
            holder.toggleStyle1.setVisibility(View.VISIBLE);
            holder.toggleStyle2.setVisibility(View.GONE);

            // The listener of an earlier bind is dropped first, so setChecked does not report it.
            holder.toggleStyle1.setOnCheckedChangeListener(null);
            // Example: an enabled item binds as checked. Tapping it unchecks the toggle, the
            // callback stores false in the item, and the listener then receives position and
            // false.
            holder.toggleStyle1.setChecked(items.get(position).isEnabled());
            holder.toggleStyle1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The item is updated before the listener runs, so the listener already sees
                    // the new state if it reads the list.
                    items.get(position).setEnabled(isChecked);
                    listener.onItemToggled(buttonView, position, isChecked);
                }
            });
        } else if (item.getKind() == 2) {
            holder.toggleStyle1.setVisibility(View.GONE);
            holder.toggleStyle2.setVisibility(View.VISIBLE);

            // Same detach-before-set as the first style, so restoring the state from the item
            // neither writes back nor notifies.
            holder.toggleStyle2.setOnCheckedChangeListener(null);
            holder.toggleStyle2.setChecked(items.get(position).isEnabled());
            // The message is used as the plain, off and on text, so the label reads the same
            // checked or unchecked.
            holder.toggleStyle2.setText(items.get(position).getMessage());
            holder.toggleStyle2.setTypeface(regularFont);
            holder.toggleStyle2.setTextOff(items.get(position).getMessage());
            holder.toggleStyle2.setTextOn(items.get(position).getMessage());
            holder.toggleStyle2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    items.get(position).setEnabled(isChecked);
                    listener.onItemToggled(compoundButton, position, isChecked);
                }
            });
        } else {
            // Any other kind shows only the title.
            holder.toggleStyle1.setVisibility(View.GONE);
            holder.toggleStyle2.setVisibility(View.GONE);
        }
    }

    public void setItems(ArrayList<AdasAlert> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public ExtraMenuHolder inflateCard(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(viewType, parent, false);
        return new ExtraMenuHolder(v, viewType);
    }

    public static class ExtraMenuHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private ToggleButton toggleStyle1, toggleStyle2;

        /**
         * Both toggles are looked up for every row, and bindCard chooses which one is visible.
         */
        public ExtraMenuHolder(View v, int viewType) {
            super(v);
            titleView = (TextView) v.findViewById(R.id.tv_menu_title);
            toggleStyle1 = (ToggleButton) v.findViewById(R.id.toggle_btn_style1);
            toggleStyle2 = (ToggleButton) v.findViewById(R.id.toggle_btn_style2);
        }
    }

    public interface ToggleListener {
        public void onItemToggled(View view, int position, boolean checked);
    }
}
