/*
 * Runs the call screen: a single-column list of contacts from the phone's contacts provider, a
 * text field that filters the list on each change, and an on-screen dialpad (KeyboardView) that
 * places calls. When the view is created, the list is filled with starred contacts, then with up
 * to 60 frequently contacted people whose trimmed names are not already listed. Typing replaces
 * the list with matches. Reading contacts and calling both need runtime permissions: missing ones
 * are requested with code 2001 (call) or 2003 (favorites load), and onRequestPermissionsResult
 * resumes the waiting work, also handling 2002 by reloading the full list. The dialpad and the
 * system soft keyboard exclude each other: showing the dialpad dismisses the soft keyboard, and a
 * global layout listener hides the dialpad when the visible window shrinks.
 */
package com.landazo.dassistance.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.landazo.dassistance.LiveAdasActivity;
import com.landazo.dassistance.R;
import com.landazo.dassistance.adapter.ContactAdapter;
import com.landazo.dassistance.adapter.HideOnScrollListener;
import com.landazo.dassistance.callback.BackPressHandler;
import com.landazo.dassistance.model.ContactItem;
import com.landazo.dassistance.utility.CommonUtils;
import com.landazo.dassistance.utility.KeyboardView;
import com.landazo.dassistance.utility.PermissionUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;

/**
 * Fragment for making phone calls including:
 * - dialpad
 * - recent contacts
 * - contacts search
 */
public class CallFragment extends Fragment implements View.OnClickListener, BackPressHandler {

    /**
     * Every contacts query in this class uses this projection, so each cursor loop can read the
     * name and number columns by name.
     */
    @SuppressLint("InlinedApi")
    private static final String[] CONTACT_PROJECTION = {Phone.DISPLAY_NAME, Phone.NUMBER};
    /**
     * Shared by loadFavoriteContacts and searchContacts, which both close it after reading;
     * loadRecentContacts uses a local cursor instead.
     */
    Cursor cursor;
    /**
     * loadFavoriteContacts and searchContacts replace this list with a new instance rather than
     * editing it, which is why both end in refreshAdapter, which builds an adapter over the
     * current list.
     */
    ArrayList<ContactItem> contacts;
    View rootView;
    private RecyclerView.Adapter adapter;
    private GridLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private String query;
    protected KeyboardView keyboardView;
    private EditText queryEditText;
    private LinearLayout controlButtons;
    private ImageView contactButton;
    private ImageView dialpadButton;
    private ImageView micButton;
    /**
     * Inside the anonymous key listener, this refers to the listener, so this field carries the
     * fragment to the permission request; it is assigned in onCreateView.
     */
    private CallFragment fragmentSelf;
    /**
     * Set in onCreate(Bundle). The permission checks in onCreateView, the text watcher and onCall all
     * read it.
     */
    private Context appContext = null;
    // The dialled or tapped number waiting for the CALL_PHONE grant (request code 2001; ContactAdapter sets it too).
    public String pendingNumber = null;
    // Hide keyboard when layout calculation changes
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            //r will be populated with the coordinates of your view that area still visible.
            rootView.getWindowVisibleDisplayFrame(r);

            // The space taken by other windows: with a root height of 1200 and a visible frame
            // from 0 to 700, heightDiff is 500, which is over 100, so the dialpad is hidden while
            // the soft keyboard is up.
            int heightDiff = rootView.getRootView().getHeight() - (r.bottom - r.top);
            if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
                hideKeyboard();
            }
        }
    };

    /**
     * Receives the dialpad's actions; onCall is also re-entered by onRequestPermissionsResult
     * after a CALL_PHONE grant.
     */
    private KeyboardView.OnKeyPressListener keyListener = new KeyboardView.OnKeyPressListener() {
        @Override
        public void onCancel() {
            hideKeyboard();
        }

        @Override
        public void onCall(String number) {
            // An empty entry does nothing: no call and no permission prompt.
            if (number.length() > 0) {
                if (ActivityCompat.checkSelfPermission(appContext, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    // Once granted, onRequestPermissionsResult places the call (code 2001).
                    pendingNumber = number;
                    PermissionUtils.requestCallPhonePermission(fragmentSelf, 2001);
                } else {
                    // ACTION_CALL dials straight away and needs CALL_PHONE, hence the check above;
                    // the number goes into a tel: URI as typed.
                    Intent intent = new Intent(Intent.ACTION_CALL);
                    intent.setData(Uri.parse("tel:" + number));
                    getActivity().startActivity(intent);
                }
            }
        }
    };

    /**
     * Slides the bar down by its height plus its bottom margin (e.g. 120 + 16 = 136 px), so it
     * ends fully below its laid-out spot, accelerating with factor 2.
     */
    private void hideControlButtons() {
        int buttonBottomMargin = ((RelativeLayout.LayoutParams) controlButtons.getLayoutParams()).bottomMargin;
        controlButtons.animate()
                .translationY(controlButtons.getHeight() + buttonBottomMargin)
                .setInterpolator(new AccelerateInterpolator(2))
                .start();
    }

    /**
     * Returns the bar to its laid-out position, decelerating, as the reverse of
     * hideControlButtons.
     */
    private void showControlButtons() {
        controlButtons.animate()
                .translationY(0)
                .setInterpolator(new DecelerateInterpolator(2))
                .start();
    }

    /**
     * No arguments are set; all state is built in onCreate and onCreateView.
     */
    public static CallFragment newInstance() {
        CallFragment fragment = new CallFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_call, container, false);
        Typeface regularFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/HYGothic_A1_400.otf");
        CommonUtils.applyTypeface(rootView, regularFont);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycleview);
        queryEditText = (EditText) rootView.findViewById(R.id.edittext_query);
        controlButtons = (LinearLayout) rootView.findViewById(R.id.layout_controlButtons);
        contactButton = (ImageView) rootView.findViewById(R.id.imageView_contact);
        dialpadButton = (ImageView) rootView.findViewById(R.id.imageView_dialpad);
        micButton = (ImageView) rootView.findViewById(R.id.imageView_mike);

        fragmentSelf = this;
        contactButton.setOnClickListener(this);
        dialpadButton.setOnClickListener(this);
        micButton.setOnClickListener(this);

        ImageView mapButton = (ImageView) rootView.findViewById(R.id.imageView_map);
        ImageView callButton = (ImageView) rootView.findViewById(R.id.imageView_call);
        ImageView homeButton = (ImageView) rootView.findViewById(R.id.imageView_home);
        ImageView carMusicButton = (ImageView) rootView.findViewById(R.id.imageView_music);
        ImageView appsButton = (ImageView) rootView.findViewById(R.id.imageView_apps);

        // The five navigation buttons share the host's listener, so the host must be a
        // LiveAdasActivity or these casts throw ClassCastException.
        mapButton.setOnClickListener(((LiveAdasActivity) getActivity()).onClickListener);
        callButton.setOnClickListener(((LiveAdasActivity) getActivity()).onClickListener);
        homeButton.setOnClickListener(((LiveAdasActivity) getActivity()).onClickListener);
        carMusicButton.setOnClickListener(((LiveAdasActivity) getActivity()).onClickListener);
        appsButton.setOnClickListener(((LiveAdasActivity) getActivity()).onClickListener);

        callButton.setBackgroundResource(R.drawable.menu_call_a);

        // Must come after queryEditText is found, since the dialpad is given that field as its
        // input target.
        bindKeyboard(rootView);

        //Prepare the recycler view
        contacts = new ArrayList<>();
        // recyclerView must already be found, because this method rebinds the adapter itself
        // through refreshAdapter; without contact permission it only requests it (code 2003).
        loadFavoriteContacts();

        adapter = new ContactAdapter(getActivity(), this, contacts);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        //Set the layout manager to recyclerview
        layoutManager = new GridLayoutManager(getActivity(), 1, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        //Set the item animator to default
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        queryEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence str, int start,
                                      int before, int count) {
                // Each edit re-queries the provider with the full text; without contact
                // permission, typing leaves the list unchanged and asks for nothing.
                if (PermissionUtils.hasContactsPermission(appContext)) {
                    query = str.toString();
                    searchContacts(query);
                }
            }
        });

        // The control bar slides away while the list scrolls one way and returns on the other, as
        // signalled by HideOnScrollListener.
        recyclerView.addOnScrollListener(new HideOnScrollListener() {
            @Override
            public void onHide() {
                hideControlButtons();
            }

            @Override
            public void onShow() {
                showControlButtons();
            }
        });

        // Removed again in onDestroyView(); keep the two in step.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 2002 reloads the full contact list, 2003 reruns the favorites load, and 2001 places the
        // call that waited for CALL_PHONE; a denied grant leaves everything as it was.
        if (requestCode == 2002) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                searchContacts("");
                refreshAdapter();
            }
        } else if (requestCode == 2003) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                loadFavoriteContacts();
                refreshAdapter();
            }
        } else if (requestCode == 2001) {
            // Re-enters onCall with the stored number, which now passes the permission check and
            // starts the call.
            if (PermissionUtils.verifyPermissions(grantResults) && pendingNumber != null) {
                keyListener.onCall(pendingNumber);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The permission checks use this application context.
        appContext = getActivity().getApplicationContext();
    }

    /**
     * Appends contacts with a number that were contacted more than 10 times, most recent first, at
     * most 60 rows because the LIMIT is appended to the sort order. names holds the trimmed names
     * already listed, so a starred contact, or a second number of the same person, is skipped;
     * each added name joins the set.
     */
    public void loadRecentContacts(HashSet<String> names) {
        int fromDays = -15;
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, fromDays);

        // Initial access to contact database
        ContentResolver contentResolver = getActivity().getContentResolver();
        String querySelection = Phone.HAS_PHONE_NUMBER + " = '1' AND " + Phone.TIMES_CONTACTED + ">10";

        // Retrieve last 60 contacted people
        Cursor cursor = contentResolver.query(Phone.CONTENT_URI, CONTACT_PROJECTION, querySelection, null, Phone.LAST_TIME_CONTACTED + " DESC LIMIT " + 60);

        while (cursor.moveToNext()) {
            String name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
            String number = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
            // On Lollipop and later, numbers are formatted for the device's default country; older
            // releases use the one-argument form.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                number = PhoneNumberUtils.formatNumber(number, Locale.getDefault().getCountry());
            } else {
                number = PhoneNumberUtils.formatNumber(number);
            }
            name = name.trim();
            if (!names.contains(name)) {
                contacts.add(new ContactItem(name, number));
                adapter.notifyDataSetChanged();
                names.add(name);
            }
        }
        cursor.close();
    }

    /* Refresh recycler view after changes made */
    public void refreshAdapter() {
        // Builds a new adapter and layout manager over whatever list contacts holds now, so a
        // replaced list is shown, not the one the old adapter was given.
        adapter = new ContactAdapter(getActivity(), this, contacts);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        //Set the layout manager to recyclerview
        layoutManager = new GridLayoutManager(getActivity(), 1, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        //Set the item animator to default
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter.notifyDataSetChanged();
    }

    /* Update display of favorite contacts */
    public void loadFavoriteContacts() {
        // These names are passed on to loadRecentContacts so starred contacts are not listed
        // twice.
        HashSet<String> names = new HashSet<String>();
        if (PermissionUtils.hasContactsPermission(appContext)) {
            ContentResolver contentResolver = getActivity().getContentResolver();

            // Retrieve all favorite contacts (flagged by user)
            String querySelection = Phone.STARRED + "=?";
            String[] selectionArgs = new String[]{"1"};
            // Only starred entries, by name ascending; when trimmed names repeat, the first number
            // in that order is kept.
            cursor = contentResolver.query(Phone.CONTENT_URI, CONTACT_PROJECTION, querySelection, selectionArgs, Phone.DISPLAY_NAME + " ASC");
            contacts = new ArrayList<ContactItem>();
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
                String number = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    number = PhoneNumberUtils.formatNumber(number, Locale.getDefault().getCountry());
                } else {
                    number = PhoneNumberUtils.formatNumber(number);
                }
                name = name.trim();
                if (!names.contains(name)) {
                    ContactItem item = new ContactItem(name, number);
                    contacts.add(item);
                    names.add(name);
                }
            }
            cursor.close();
            // Rebinds to the new list before the recent contacts are appended to it.
            refreshAdapter();
            loadRecentContacts(names);
        } else {
            // The list stays as it was; a granted 2003 result reruns this method.
            PermissionUtils.requestContactsPermission(this, 2003);
        }
    }

    /* Hide keyboard */
    public void hideKeyboard() {
        // Switches back to the text hint; showKeyboard sets the numeric one.
        queryEditText.setHint(getString(R.string.edit_box_hint));
        keyboardView.setVisibility(View.GONE);
        keyboardView.setEnabled(false);
    }

    public boolean isKeyboardVisible() {
        return keyboardView.getVisibility() == View.VISIBLE;
    }

    /* Bind integrated dialer keyboard */
    public void bindKeyboard(View rootView) {
        keyboardView = (KeyboardView) rootView.findViewById(R.id.keyboard_view);
        keyboardView.setInputField(queryEditText);
        keyboardView.setOnKeyPressListener(keyListener);
    }

    /* Display contacts matching search query */
    public void searchContacts(String query) {
        HashSet<String> names = new HashSet<String>();
        if (PermissionUtils.hasContactsPermission(appContext)) {
            ContentResolver contentResolver = getActivity().getContentResolver();

            // Initial access to contact database
            String querySelection = null;
            String[] selectionArgs = null;
            // A non-empty query matches names, or numbers with dashes removed: query 5551 matches
            // a stored 555-1234 because replace turns it into 5551234.
            if (query.length() > 0) {
                querySelection = Phone.DISPLAY_NAME + " LIKE ? OR " + "replace (" + Phone.NUMBER + ", '-', '') LIKE ?";
                selectionArgs = new String[]{"%" + query + "%", "%" + query + "%"};
                cursor = contentResolver.query(Phone.CONTENT_URI, CONTACT_PROJECTION, querySelection, selectionArgs, Phone.DISPLAY_NAME + " ASC");
                contacts = new ArrayList<ContactItem>();
            } else {
                // An empty query lists every contact that has a number.
                querySelection = Phone.HAS_PHONE_NUMBER + " = '1' ";
                cursor = contentResolver.query(Phone.CONTENT_URI, CONTACT_PROJECTION, querySelection, null, Phone.DISPLAY_NAME + " ASC");
                contacts = new ArrayList<ContactItem>();
            }

            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
                String number = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    number = PhoneNumberUtils.formatNumber(number, Locale.getDefault().getCountry());
                } else {
                    number = PhoneNumberUtils.formatNumber(number);
                }
                name = name.trim();
                // Only the full list is deduplicated by trimmed name; a search keeps every
                // matching row, so one person can appear once per matching number.
                if (query.length() == 0) {
                    if (!names.contains(name)) {
                        ContactItem item = new ContactItem(name, number);
                        contacts.add(item);
                        names.add(name);
                    }
                } else {
                    ContactItem item = new ContactItem(name, number);
                    contacts.add(item);
                }
            }
            cursor.close();
            refreshAdapter();
        }
    }

    /* Show the keyboard */
    public void showKeyboard(View view) {
        queryEditText.setHint(getString(R.string.num_edit_box_hint));
        keyboardView.setVisibility(View.VISIBLE);
        keyboardView.setEnabled(true);

        // Dismisses the system soft keyboard for that view so it does not cover the dialpad.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returns true only when the back press was spent closing the dialpad; false lets the host
        // handle it.
        boolean result = false;
        if (isKeyboardVisible()) {
            hideKeyboard();
            result = true;
        }
        return result;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // rootView is null if no view was ever created.
        if (rootView != null) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
    }

    @Override
    public void onClick(View view) {
        // The mic button hands over to the speech screen through the host; the dialpad button
        // focuses the field and opens the dialpad.
        if (view.getId() == R.id.imageView_mike) {
            ((LiveAdasActivity) getActivity()).showFragment(SpeechFragment.newInstance());
        } else if (view.getId() == R.id.imageView_dialpad) {
            queryEditText.requestFocus();
            showKeyboard(queryEditText);
        } else if (view.getId() == R.id.imageView_contact) {
            // Clearing the text fires the watcher, which already searches with an empty query when
            // permitted; the call below runs that search again.
            queryEditText.setText("");
            searchContacts("");
            queryEditText.requestFocus();
        }
    }
}
