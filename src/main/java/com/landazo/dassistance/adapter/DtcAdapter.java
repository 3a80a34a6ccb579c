/*
 * Lists stored drive records as cards, each showing its memo and formatted date, with a detail
 * button and a delete button. Taps on either button are forwarded with the row position to the
 * DtcActionListener given at construction, and the caller decides what to do. setItems swaps in a
 * new list and rebinds every row. A null list counts as zero rows.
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
import com.landazo.dassistance.database.DriveRecord;

import java.util.ArrayList;

public class DtcAdapter extends RecyclerView.Adapter<DtcAdapter.DtcHolder> {

    private static final String TAG = DtcAdapter.class.getSimpleName();

    private Context context;
    /**
     * May be null, in which case button taps are ignored.
     */
    private DtcActionListener listener;
    private ArrayList<DriveRecord> items;

    private Typeface titleFont, boldFont;

    public DtcAdapter(Context context, DtcActionListener listener, ArrayList<DriveRecord> items) {
        this.context = context;
        this.listener = listener;
        this.items = items;

        titleFont = Typeface.createFromAsset(this.context.getAssets(), "fonts/HYGothic_A1_800.otf");
        boldFont = Typeface.createFromAsset(this.context.getAssets(), "fonts/HYGothic_A1_600.otf");
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows instead of throwing.
        return (this.items != null) ? this.items.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The single card layout. Its id is also the resource that inflateCard inflates.
        return R.layout.dtc_card_view;
    }

    @Override
    public DtcHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateCard(parent, viewType);
    }

    @Override
    public void onBindViewHolder(DtcHolder holder, int position) {
        bindHolder(holder, position);
    }

    public void bindHolder(DtcHolder holder, final int position) {
        // RecyclerView binds only positions below getItemCount, so once the list is non-empty,
        // position indexes a real record.
        if(items.size() > 0) {
            DriveRecord driveRecord = items.get(position);

            holder.pidView.setText(driveRecord.getMemo());
            holder.pidView.setTypeface(titleFont);
            holder.dateView.setText(driveRecord.formatDateTime(context));
            holder.dateView.setTypeface(boldFont);
            // The button listeners report the position captured at bind time. After the list
            // changes, the adapter must be notified, as setItems does, so that rows report their
            // new positions.
            holder.detailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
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

    public void setItems(ArrayList<DriveRecord> items) {
        this.items = items;
        // A full refresh rebinds every visible row, renewing the positions the button listeners
        // captured.
        notifyDataSetChanged();
    }

    public DtcHolder inflateCard(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(viewType, parent, false);
        return new DtcHolder(v, viewType);
    }

    /**
     * Looks up the memo, date and two button views once per holder, and each rebind reuses them.
     */
    public static class DtcHolder extends RecyclerView.ViewHolder {
        private TextView pidView, dateView;
        private ImageButton detailButton, deleteButton;

        public DtcHolder(View v, int viewType) {
            super(v);
            pidView = (TextView) v.findViewById(R.id.tv_pid);
            dateView = (TextView) v.findViewById(R.id.tv_date);
            detailButton = (ImageButton) v.findViewById(R.id.img_btn_detail_view);
            deleteButton = (ImageButton) v.findViewById(R.id.img_btn_delete);
        }
    }

    /**
     * Callback for the two card buttons. Each position is an index into the adapter's current
     * list.
     */
    public interface DtcActionListener {
        public void onDetailClick(int position);
        public void onDeleteClick(int position);
    }
}
