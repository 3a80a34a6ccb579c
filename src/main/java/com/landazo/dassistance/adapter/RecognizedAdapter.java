/*
 * Lists recognized contacts by name and number in an AdapterView, alternating row backgrounds by
 * whether the position is odd or even.
 */
package com.landazo.dassistance.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landazo.dassistance.R;
import com.landazo.dassistance.obd.Contact;

import java.util.ArrayList;

public class RecognizedAdapter extends BaseAdapter {
    Context context;
    ArrayList<Contact> items;

    public RecognizedAdapter(Context ctx, ArrayList<Contact> itms) {
        context = ctx;
        items = itms;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // The Context must be an Activity for this cast; a new row is inflated on every call, so
        // the recycled view passed in is not reused.
        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        // With a null root the attach flag has no effect, and the row gets no layout params from a
        // parent.
        View convertView = inflater.inflate(R.layout.outcall_recog_list_item, null, true);

        LinearLayout layout = (LinearLayout)convertView.findViewById(R.id.recog_item);
        TextView tvName = (TextView)convertView.findViewById(R.id.recoged_name);
        TextView tvNumber = (TextView)convertView.findViewById(R.id.recoged_number);

        // Odd positions use the first selector and even ones the second, so rows 0, 1, 2 get
        // selectors 2, 1, 2.
        if (position % 2 == 1) {
            layout.setBackground(context.getDrawable(R.drawable.sel_recog_search_1));
        } else {
            layout.setBackground(context.getDrawable(R.drawable.sel_recog_search_2));
        }

        tvName.setText(items.get(position).name);
        tvNumber.setText(items.get(position).number);

        return convertView;
    }
}
