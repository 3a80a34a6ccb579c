/*
 * Lists phone contacts as cards, each with a round letter avatar, a name and a number, followed by
 * one footer row. getItemViewType returns a layout id that inflateCard inflates and ContactHolder
 * checks. contactCount, captured at construction, separates card rows from the footer. Binding
 * attaches a ContactClickListener to each row's name and number area. A tap there either places a
 * call with ACTION_CALL or, when the call permission is missing, stores the number on the hosting
 * CallFragment and requests the permission.
 */
package com.landazo.dassistance.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.landazo.dassistance.R;
import com.landazo.dassistance.fragment.CallFragment;
import com.landazo.dassistance.model.ContactItem;
import com.landazo.dassistance.utility.PermissionUtils;

import java.util.ArrayList;

public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactHolder> {

    /**
     * Raw list from the constructor whose elements are read back as ContactItem, so it may only
     * hold ContactItem objects.
     */
    ArrayList<ContactItem> contacts;

    private Context context;
    /**
     * Captured from contacts.size() when the adapter is built. Entries added to the list
     * afterwards count in getItemCount but still get footer layouts, because this field is not
     * updated.
     */
    private static int contactCount;
    /**
     * Host fragment. The call path casts it to CallFragment, so a tap on a contact row needs a
     * CallFragment here.
     */
    android.support.v4.app.Fragment fragment;

    Typeface regularFont, boldFont;

    public ContactAdapter(Context context, android.support.v4.app.Fragment fragment, ArrayList contacts) {
        this.context = context;
        this.fragment = fragment;
        this.contacts = contacts;

        regularFont = Typeface.createFromAsset(context.getAssets(), "fonts/HYGothic_A1_400.otf");
        boldFont = Typeface.createFromAsset(context.getAssets(), "fonts/HYGothic_A1_600.otf");

        contactCount = contacts.size();
    }

    @Override
    public int getItemCount() {
        // one extra row for the footer
        return this.contacts.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if(position < contactCount) {
            return R.layout.contact_card;
        } else {
            return R.layout.contact_card_footer;
        }
    }

    @Override
    public ContactHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateCard(parent, viewType);
    }

    // Letter avatar drawable; an empty key falls back to a fixed green
    public TextDrawable createAvatar(String string) {
        // The initial starts empty, so an empty key draws a plain green circle with no letter.
        String initial = "";
        int color = ColorGenerator.MATERIAL.getColor(string);
        // Shared setup with no border and bold text. buildRound then turns the letter and colour
        // into a circular drawable.
        TextDrawable.IShapeBuilder drawableBuilder =  TextDrawable.builder().beginConfig().withBorder(0).bold().endConfig();

        if(string.length()>0) {
            // Example: for the key "Anna@0101" the badge shows "A", and the colour comes from the
            // generator keyed by the whole string.
            initial = string.substring(0, 1).toUpperCase();
        } else {
            color = Color.rgb(82, 183, 121);
        }

        return drawableBuilder.buildRound(initial, color);
    }

    @Override
    public void onBindViewHolder(ContactHolder holder, int position) {
        bindHolder(holder, position);
    }

    public void bindHolder(ContactHolder holder, int position) {
        // The footer position is skipped because its holder has no card views.
        if( position < contactCount ) {
            ImageView imageView = holder.imageView;
            TextView nameView = holder.nameView;
            nameView.setTypeface(boldFont);
            TextView numberView = holder.numberView;
            numberView.setTypeface(regularFont);
            LinearLayout layoutView = holder.layoutView;

            ContactItem contactItem = contacts.get(position);
            nameView.setText(contactItem.getName());
            numberView.setText(contactItem.getNumber());

            // The key joins the name and number with '@', so it is never empty here. For an empty
            // name the key is "@0101" and the badge shows '@' rather than taking the green
            // fallback.
            imageView.setImageDrawable(createAvatar(contactItem.getName()+"@"+contactItem.getNumber()));
            // A fresh listener on each bind captures the current row's number, so a recycled
            // holder calls the contact it now shows.
            layoutView.setOnClickListener(new ContactClickListener(context, contactItem.getNumber()));
        }
    }

    public ContactHolder inflateCard(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(viewType, parent, false);
        return new ContactHolder(v, viewType);
    }

    public static class ContactHolder extends RecyclerView.ViewHolder {
        private CardView cardView;
        private ImageView imageView;
        private TextView nameView, numberView;
        private LinearLayout layoutView;

        public ContactHolder(View v, int viewType) {
            super(v);
            if(viewType == R.layout.contact_card) {
                // These views exist only in the card layout, so footer holders keep every field
                // null.
                this.layoutView = (LinearLayout) v.findViewById(R.id.lay_name_num);
                cardView = (CardView) v.findViewById(R.id.card_view);
                imageView = (ImageView) v.findViewById(R.id.imageView_contact);
                nameView = (TextView) v.findViewById(R.id.textview_name);
                numberView = (TextView) v.findViewById(R.id.textview_number);
            }
        }
    }

    /**
     * An inner class rather than a static one, so it can reach the adapter's fragment field.
     */
    class ContactClickListener implements View.OnClickListener {

        Context context;
        String phoneNumber;

        public ContactClickListener(Context context, String phoneNumber) {
            this.context = context;
            this.phoneNumber = phoneNumber;
        }

        @Override
        public void onClick(View view) {
            // Dispatches on the id of the clicked view. A tap on the card view asks for the
            // contacts permission with request code 2002, and a tap on the name and number area
            // starts the call path.
            if(view.getId() == R.id.card_view) {
                PermissionUtils.requestContactsPermission(fragment, 2002);
            } else if(view.getId() == R.id.lay_name_num) {
                // The intent is built first but started only when CALL_PHONE is already granted.
                // Otherwise the permission callback in CallFragment takes over.
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + phoneNumber));
                // Without the grant, a tap requests permission with code 2001, and CallFragment
                // places the call to this number once it is granted.
                if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ((CallFragment) fragment).pendingNumber = phoneNumber;
                    PermissionUtils.requestCallPhonePermission(fragment, 2001);
                } else {
                    context.startActivity(intent);
                }
            }
        }
    }
}
