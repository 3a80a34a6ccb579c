/*
 * Shows maintenance records in a RecyclerView, one card each, with detail and delete buttons that
 * report the row's position to a MaintenanceListener. Each record supplies its own text and
 * formatted date from the Context. setItems replaces the list and rebinds every row, so the click
 * handlers pick up the new positions.
 */
package com.landazo.dassistance.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.landazo.dassistance.R;
import com.landazo.dassistance.database.MaintenanceRecord;

import java.util.ArrayList;

public class MaintenanceAdapter extends RecyclerView.Adapter {
    private static final String TAG = MaintenanceAdapter.class.getSimpleName();

    private Typeface titleFont;
    private Typeface valueFont;

    private ArrayList<MaintenanceRecord> items;

    private Context context;
    private MaintenanceListener listener;

    public MaintenanceAdapter(Context context, MaintenanceListener listener, ArrayList<MaintenanceRecord> items) {
        this.context = context;
        this.listener = listener;
        this.items = items;

        titleFont = Typeface.createFromAsset(this.context.getAssets(), "fonts/HYGothic_A1_800.otf");
        valueFont = Typeface.createFromAsset(this.context.getAssets(), "fonts/HYGothic_A1_600.otf");

    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, giving zero rows.
        return (items != null)?items.size():0;
    }

    @Override
    public int getItemViewType(int position) {
        // There is only one kind of row; the layout id doubles as the view type, so
        // onCreateViewHolder can inflate it directly.
        return R.layout.maintenance_card_view;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return inflateViewHolder(viewGroup, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItem((MaintenanceViewHolder)viewHolder, position);
    }

    /**
     * The position is captured when the row is bound and a click reports that value, which stays
     * current only if every change to the list is followed by a full rebind, as setItems does.
     */
    public void bindItem(MaintenanceViewHolder holder, final int position) {
        if (items.size() > 0) {
            MaintenanceRecord item = items.get(position);
            holder.title.setText(item.getItemText(context));
            holder.title.setTypeface(titleFont);
            holder.date.setText(item.formatRecordDate(context));
            holder.date.setTypeface(valueFont);
            holder.detailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clicks are ignored when no listener was given.
                    if (listener != null) {
                        listener.onDetailClick(position);
                    }
                }
            });
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onDeleteClick(position);
                    }
                }
            });
        }
    }

    public void setItems(ArrayList<MaintenanceRecord> itms) {
        items = itms;
        this.notifyDataSetChanged();
    }

    /**
     * Inflated against the parent so its layout params apply, but not attached; RecyclerView
     * attaches it.
     */
    public MaintenanceViewHolder inflateViewHolder(ViewGroup viewGroup, int layout) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(layout, viewGroup, false);
        return new MaintenanceAdapter.MaintenanceViewHolder(view, layout);
    }

    public static class MaintenanceViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private TextView date;
        private ImageButton detailButton;
        private ImageButton deleteButton;

        /**
         * The layout argument is not consulted; every holder looks up the same four views.
         */
        public MaintenanceViewHolder(View itemView, int layout) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.tv_item);
            date = (TextView) itemView.findViewById(R.id.tv_date);
            detailButton = (ImageButton)itemView.findViewById(R.id.img_btn_detail_view);
            deleteButton = (ImageButton)itemView.findViewById(R.id.img_btn_delete);
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                default:
                    break;
            }
        }
    };

    /**
     * Receives the adapter position of the row whose button was tapped; mapping it to a record is
     * left to the implementer.
     */
    public interface MaintenanceListener {
        public void onDetailClick(int position);
        public void onDeleteClick(int position);
    }
}
