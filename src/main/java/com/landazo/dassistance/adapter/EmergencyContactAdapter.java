/*
 * Feeds a RecyclerView with one card per emergency contact followed by a single footer row. The
 * view type is the layout resource id itself, so onCreateViewHolder inflates it directly and the
 * holder uses it to decide whether to look up the card's views. dataCount separates card positions
 * from the footer, and setContacts replaces the list so that the count and the display stay in
 * step.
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
import com.landazo.dassistance.model.EmergencyContactItem;

import java.util.ArrayList;

public class EmergencyContactAdapter extends RecyclerView.Adapter {

    private Typeface titleFont;
    private Typeface valueFont;

    /**
     * Contact count of the current list, taken at construction and in setContacts. Positions below
     * it use the card layout and all others the footer.
     */
    private int dataCount = 1;
    ArrayList<EmergencyContactItem> contacts;

    private Context context;

    /**
     * Fonts are loaded from assets once per adapter and reapplied on each bind.
     */
    public EmergencyContactAdapter(Context context, ArrayList<EmergencyContactItem> contacts) {
        this.context = context;
        this.contacts = contacts;
        titleFont = Typeface.createFromAsset(context.getAssets(), "fonts/HYGothic_A1_600.otf");
        valueFont = Typeface.createFromAsset(context.getAssets(), "fonts/HYGothic_A1_800.otf");
        dataCount = contacts.size();
    }

    @Override
    public int getItemCount() {
        // Adds one slot for the footer: 3 contacts give 4 items, positions 0–2 are cards and 3 is
        // the footer; an empty list shows only the footer.
        return contacts.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return (position < dataCount) ? R.layout.emer_contacts_card : R.layout.emer_contacts_card_footer;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return inflateViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItem((EmergencyContactViewHolder) viewHolder, position);
    }

    /**
     * Bind item in list view
     * @param holder ViewHolder corresponding
     * @param position position in list of item
     */
    public void bindItem(EmergencyContactViewHolder holder, int position) {
        // Footer holders have null title and value fields, because the holder looks those views up
        // only for the card layout, so binding is skipped for them.
        if (position < dataCount) {
            EmergencyContactItem item = contacts.get(position);
            holder.title.setText(item.getTitle());
            holder.title.setTypeface(titleFont);
            holder.value.setText(item.getValue());
            holder.value.setTypeface(valueFont);
        }
    }

    /**
     * set data
     * @param emerContacts new list of contacts
     */
    public void setContacts(ArrayList<EmergencyContactItem> emerContacts) {
        contacts = emerContacts;
        dataCount = emerContacts.size();
        // Rebinds every row, since both the card count and the footer position may have moved.
        this.notifyDataSetChanged();
    }

    /**
     * Create view holder
     * @param viewGroup - view group of item
     * @param layout - layout for view
     * @return view holder
     */
    public EmergencyContactViewHolder inflateViewHolder(ViewGroup viewGroup, int layout) {
        // Inflated with the parent so its layout params apply, but not attached; RecyclerView
        // attaches the row itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(layout, viewGroup, false);
        return new EmergencyContactViewHolder(view, layout);
    }

    /**
     * EmergencyContactViewHolder
     */
    public static class EmergencyContactViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private TextView value;
        private ImageView icon;
        private CardView card;

        public EmergencyContactViewHolder(View itemView, int layout) {
            super(itemView);
            if (layout == R.layout.emer_contacts_card) {
                title = (TextView) itemView.findViewById(R.id.tv_item_title);
                value = (TextView) itemView.findViewById(R.id.tv_item_value);
                icon = (ImageView) itemView.findViewById(R.id.iv_list_icon);
                card = (CardView) itemView.findViewById(R.id.card_view_emergency);
            }
        }
    }
}
