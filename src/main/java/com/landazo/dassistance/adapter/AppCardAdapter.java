/*
 * Shows a list of app cards, one per name and icon pair, followed by one footer row. getItemCount
 * adds one row to the name count, and getItemViewType returns the card layout for positions below
 * appCount and the footer layout for the rest. That layout id is also the view type: inflateCard
 * inflates it directly, and AppCardHolder checks it before looking up child views. bindHolder
 * fills only card rows and leaves the footer as inflated.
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

public class AppCardAdapter extends RecyclerView.Adapter<AppCardAdapter.AppCardHolder> {

    /**
     * Parallel arrays: icons[i] is the drawable resource shown with names[i]. bindHolder indexes
     * icons by name position, so icons needs at least as many entries as names.
     */
    String[] names;
    int[] icons;
    private Context context;
    /**
     * Set from names.length in the constructor and static, so it holds the value written by the
     * most recent construction. Positions at or past it are treated as the footer.
     */
    private static int appCount;

    private Typeface boldFont;

    public AppCardAdapter(Context context, String[] names, int[] icons) {
        this.names = names;
        this.context = context;
        this.icons = icons;

        boldFont = Typeface.createFromAsset(context.getAssets(), "fonts/HYGothic_A1_600.otf");
        appCount = this.names.length;
    }

    @Override
    public int getItemCount() {
        // one extra row for the footer
        return this.names.length + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with 3 names, positions 0 to 2 are cards and position 3, the extra row from
        // getItemCount, is the footer.
        if(position < appCount) {
            return R.layout.app_card;
        } else {
            return R.layout.app_card_footer;
        }
    }

    @Override
    public AppCardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateCard(parent, viewType);
    }

    @Override
    public void onBindViewHolder(AppCardHolder holder, final int position) {
        bindHolder(holder, position);
    }

    public void bindHolder(AppCardHolder holder, final int position) {
        // The footer is skipped because its holder never looked up the card views, and those
        // fields stay null.
        if( position < appCount) {
            CardView cardView = holder.cardView;
            ImageView iconView = holder.iconView;
            TextView nameView = holder.nameView;

            iconView.setImageResource(this.icons[position]);
            nameView.setText(this.names[position]);
            nameView.setTypeface(boldFont);
        }
    }

    public AppCardHolder inflateCard(ViewGroup parent, int viewType) {
        // attachToRoot is false so that RecyclerView adds the row itself, while the parent still
        // supplies the layout params.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(viewType, parent, false);
        return new AppCardHolder(v, viewType);
    }

    public static class AppCardHolder extends RecyclerView.ViewHolder {
        private CardView cardView;
        private ImageView iconView;
        private TextView nameView;

        public AppCardHolder(View v, int viewType) {
            super(v);
            // Only the card layout has these children, so footer holders keep all three fields
            // null.
            if(viewType == R.layout.app_card) {
                cardView = (CardView) v.findViewById(R.id.card_view);
                iconView = (ImageView) v.findViewById(R.id.imageview_icon);
                nameView = (TextView) v.findViewById(R.id.textview_app_name);
            }
        }
    }
}
