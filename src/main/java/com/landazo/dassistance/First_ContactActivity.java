/*
 * Collects the emergency-call setup: primary and secondary contacts from the phone's contacts, an
 * emergency country chosen from a region-then-country list in the database, and a typed insurance
 * number. The four values sit in contactItems at fixed positions 0 to 3 and are shown in a
 * RecyclerView. Tapping a row launches the contact picker behind the READ_CONTACTS permission,
 * opens the popup list, or swaps in the insurance editor. Values go to default SharedPreferences
 * before each picker launch, on insurance confirm and on finish, and are reloaded in onCreate.
 * Next is enabled only when both contacts and a country code are set; finishing returns to
 * settings or marks setup complete and opens the main screen.
 */
package com.landazo.dassistance;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.landazo.dassistance.adapter.EmergencyContactAdapter;
import com.landazo.dassistance.adapter.EmergencyNumAdapter;
import com.landazo.dassistance.database.CountryInfo;
import com.landazo.dassistance.database.DatabaseHelper;
import com.landazo.dassistance.database.DatabaseManager;
import com.landazo.dassistance.model.EmergencyContactItem;
import com.landazo.dassistance.utility.ActivityStack;
import com.landazo.dassistance.utility.CommonUtils;
import com.landazo.dassistance.utility.CustomEditText;
import com.landazo.dassistance.utility.RecyclerItemClickListener;
import com.landazo.dassistance.utility.SnappingLinearLayoutManager;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class First_ContactActivity extends Activity {

    private TextView emergencyTitle, emergencyDesc, popupCaption;
    private Button cancelButton, nextButton;

    private FrameLayout mainRecyclerFrame, insuranceEditFrame;

    private ListView emergencyListView;
    private FrameLayout emergencyListPopup;
    private EmergencyNumAdapter countryListAdapter = null;
    private RecyclerView contactRecyclerView;
    private EmergencyContactAdapter contactAdapter = null;

    private RecyclerView.LayoutManager layoutManager;

    private CustomEditText insuranceEdit;
    private Button editOkButton;
    private TextView insuranceTitle, insuranceValue;

    //non-view
    ArrayList<EmergencyContactItem> contactItems;
    /**
     * Used as the permission request code. Picker requests use 1 and 2, so they do not collide.
     */
    private final int REQUEST_READ_CONTACTS = 1000;
    /**
     * Popup mode: -1 when hidden, 0 while regions are listed, 1 while countries are listed;
     * countryClickListener and onBackPressed branch on it.
     */
    private int selectedIndex = -1;
    /**
     * Row for the saved country code, loaded in loadSavedContacts.
     */
    private CountryInfo contactInfo = new CountryInfo();
    /**
     * Continent names from the database, sorted case-insensitively in onCreate before the list
     * adapter is built on them.
     */
    private ArrayList<String> regionCodes = new ArrayList<>();
    /**
     * countryContacts and countryNames are parallel: entry i of the names describes country i, and
     * the click handler relies on that to map a position to a country id.
     */
    private ArrayList<CountryInfo> countryContacts = new ArrayList<>();
    private ArrayList<String> countryNames = new ArrayList<>();

    /**
     * countryUniqueId of the chosen country; empty means none has been chosen yet.
     */
    private String countryCode = "";
    /**
     * Each contact keeps its number and display name; the name is shown when present, else the
     * number.
     */
    private String primaryContact = "";
    private String primaryName = "";
    private String secondaryContact = "";
    private String secondaryName = "";
    /**
     * 1 targets the primary slot and 2 the secondary; the value doubles as the picker request
     * code.
     */
    private int pickTarget = 1;

    /**
     * Set from the FROM_SETTINGS extra; changes the next button label and what finishing does.
     */
    private boolean fromSettings = false;

    private String getPref(String key) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key yields an empty string, so callers test length rather than null.
        return sharedPref.getString(key, "");
    }

    private void requestContactPermission(int requestCode) {
        // Stored before the permission check because the permission result carries only
        // REQUEST_READ_CONTACTS, not which slot asked.
        pickTarget = requestCode;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // True only after an earlier denial without "don't ask again"; a toast then explains
            // before asking again.
            boolean showMessage = shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS);
            if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                if (showMessage) {
                    Toast.makeText(this, R.string.permission_needs_description, Toast.LENGTH_LONG).show();
                }
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, REQUEST_READ_CONTACTS);
            } else {
                launchPicker(requestCode);
            }
        } else {
            // Below API 23 the permission is granted at install, so the picker opens directly.
            launchPicker(requestCode);
        }
    }

    //create new contact item and add to items
    private void addContactItem(String left, String right) {
        EmergencyContactItem contact = new EmergencyContactItem(left, right);
        contactItems.add(contact);
    }

    private boolean validateInputs(boolean shouldWarn) {
        boolean enabled = false;
        // Checks primary, then secondary, then country; only the first missing one is warned
        // about, e.g. a set primary with an empty secondary shows contact_setting_sec and skips
        // the country check. The next button state is updated either way.
        if (primaryContact.length() > 0) {
            if (secondaryContact.length() > 0) {
                if (countryCode.length() > 0) {
                    enabled = true;
                } else {
                    if (shouldWarn) {
                        Toast.makeText(getApplicationContext(), R.string.contact_setting_emg, Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                if (shouldWarn) {
                    Toast.makeText(getApplicationContext(), R.string.contact_setting_sec, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            if (shouldWarn) {
                Toast.makeText(getApplicationContext(), R.string.contact_setting_pri, Toast.LENGTH_SHORT).show();
            }
        }
        setButtonEnabled(nextButton, enabled);
        return enabled;
    }

    private OnClickListener btnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_cancel:
                    onBackPressed();
                    break;
                case R.id.btn_next:
                    finishSetup();
                    break;
            }
        }
    };

    private OnItemClickListener countryClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The mode decides what position indexes: regionCodes in mode 0, countryNames and
            // countryContacts in mode 1.
            switch (selectedIndex) {
                case 0: //show country
                    // Hiding resets the mode to -1; loadCountryContacts sets it to 1 again when it
                    // reopens the list.
                    setListVisibility(View.INVISIBLE, -1);
                    loadCountryContacts(position, -1);
                    break;
                case 1: //country selected
                    setListVisibility(View.INVISIBLE, -1);
                    // The emergency row shows the country name and rescue number text, not the id.
                    contactItems.get(2).setValue(countryNames.get(position));
                    contactAdapter.setContacts(contactItems);

                    countryCode = countryContacts.get(position).countryUniqueId;
                    // Silent check so only the button state changes.
                    validateInputs(false);
                    break;
            }
        }
    };

    private void setListVisibility(int visibility, int index) {
        // VISIBLE records the given mode; any other visibility clears it to -1.
        if (visibility == View.VISIBLE) {
            selectedIndex = index;
            emergencyListPopup.setVisibility(visibility);
        } else {
            selectedIndex = -1;
            emergencyListPopup.setVisibility(visibility);
        }
    }

    private void onItemAction(View view, int position) {
        // Row taps are ignored while the popup list is open.
        if (!isListVisible()) {
            switch (position) {
                case 0: //select primary
                    // Current values are persisted before the picker takes over.
                    saveContacts();
                    requestContactPermission(1);
                    break;
                case 1: //select secondary
                    saveContacts();
                    requestContactPermission(2);
                    break;
                case 2: //select country code of emergency
                    showRegionList(-1);
                    break;
                case 3: //insurance
                    // Swaps the list for the editor, preloads both the card and the field with the
                    // current value, and selects it so typing replaces it.
                    mainRecyclerFrame.setVisibility(View.INVISIBLE);
                    insuranceEditFrame.setVisibility(View.VISIBLE);
                    insuranceValue.setText(contactItems.get(3).getValue());
                    insuranceEdit.setText(contactItems.get(3).getValue());
                    insuranceEdit.selectAll();
                    // Pan mode shifts the window so the field stays visible above the keyboard.
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    showKeyboard();
                    break;
            }
        }
    }

    private RecyclerItemClickListener.OnItemClickListener contactClickListener = new RecyclerItemClickListener.OnItemClickListener() {
        @Override
        public void onItemClick(View view, int position) {
            onItemAction(view, position);
        }

        @Override
        public void onItemLongClick(View view, int position) {
        }
    };

    private View.OnClickListener editOkListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.btn_edit_ok:
                    // Trimmed; an empty value is accepted since validateInputs does not require
                    // insurance.
                    String insuranceNum = insuranceEdit.getText().toString().trim();
                    contactItems.get(3).setValue(insuranceNum);
                    contactAdapter.setContacts(contactItems);
                    saveContacts();
                    insuranceEditFrame.setVisibility(View.INVISIBLE);
                    hideKeyboard();
                    mainRecyclerFrame.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    private CustomEditText.OnBackPressListener backPressListener = new CustomEditText.OnBackPressListener() {
        @Override
        public void onBackPressed() {
            // Back from the field only swaps frames; the typed text is not stored.
            if (insuranceEditFrame.getVisibility() == View.VISIBLE) {
                insuranceEditFrame.setVisibility(View.INVISIBLE);
                mainRecyclerFrame.setVisibility(View.VISIBLE);
            }
        }
    };

    private void setButtonEnabled(Button v, boolean enabled) {
        int enColor = R.color.color_button_enable;
        int disColor = R.color.color_button_disable;
        v.setTextColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                ContextCompat.getColor(getApplicationContext(), enabled ? enColor : disColor) :
                getResources().getColor(enabled ? enColor : disColor));
        v.setEnabled(enabled);
    }

    private void initViews() {
        emergencyTitle = (TextView) findViewById(R.id.tv_emergency);
        emergencyDesc = (TextView) findViewById(R.id.tv_emergency_desc);
        popupCaption = (TextView) findViewById(R.id.tv_popup_caption1);
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        nextButton = (Button) findViewById(R.id.btn_next);
        // In settings mode the next button reads as OK and finishSetup simply closes.
        if (fromSettings) {
            nextButton.setText(getString(R.string.ok_button));
        }

        cancelButton.setOnClickListener(btnClickListener);
        nextButton.setOnClickListener(btnClickListener);

        //hidden list for country code
        mainRecyclerFrame = (FrameLayout) findViewById(R.id.frame_main_recycler_view);
        emergencyListView = (ListView) findViewById(R.id.listview_emergency);
        emergencyListView.setOnItemClickListener(countryClickListener);
        // The adapter starts on regionCodes, so the popup's first level is the region list.
        countryListAdapter = new EmergencyNumAdapter(this, regionCodes, 0);
        emergencyListView.setAdapter(countryListAdapter);
        emergencyListPopup = (FrameLayout) findViewById(R.id.frame_emer_list_popup);

        //emergency contact list
        contactRecyclerView = (RecyclerView) findViewById(R.id.rv_emergency);
        contactItems = new ArrayList<>();
        // Adding order fixes the slots: 0 primary, 1 secondary, 2 emergency country, 3 insurance;
        // the rest of the class indexes by these positions.
        addContactItem(getString(R.string.edit_ecall_pri_contact), "");
        addContactItem(getString(R.string.edit_ecall_sec_contact), "");
        addContactItem(getString(R.string.edit_ecall_emg_contact), "");
        addContactItem(getString(R.string.edit_ecall_ins_contact), "");

        contactAdapter = new EmergencyContactAdapter(this, contactItems);
        contactRecyclerView.setAdapter(contactAdapter);
        contactRecyclerView.setHasFixedSize(true);

        layoutManager = new SnappingLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        contactRecyclerView.setLayoutManager(layoutManager);
        contactRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // Row taps arrive with their adapter position and are routed to onItemAction.
        contactRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(
                getApplicationContext(), contactRecyclerView, contactClickListener));

        //insurance contact
        insuranceEditFrame = (FrameLayout) findViewById(R.id.frame_insurance_edit);
        insuranceEdit = (CustomEditText) findViewById(R.id.edit_insurance);
        insuranceEdit.setOnBackPressListener(backPressListener);
        editOkButton = (Button) findViewById(R.id.btn_edit_ok);
        editOkButton.setOnClickListener(editOkListener);
        insuranceTitle = (TextView) findViewById(R.id.tv_insurance_card_title);
        insuranceValue = (TextView) findViewById(R.id.tv_insurance_card_value);

        applyFonts();
    }

    private void launchPicker(int requestCode) {
        // Picking from the phone data URI returns a phone row URI whose last segment is that row's
        // _ID, which onActivityResult queries.
        Intent selectIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(selectIntent, requestCode);
    }

    /**
     * The selectedIndex parameter shadows the field and is passed to the adapter only; callers
     * pass -1, and the field is set by setListVisibility.
     */
    private void loadCountryContacts(int index, int selectedIndex) {
        popupCaption.setText(getString(R.string.select_country_short));

        countryContacts.clear();
        // The cleared list is replaced by a fresh one for the chosen continent.
        countryContacts = DatabaseManager.getInstance().getCountriesByContinent(regionCodes.get(index));
        // Sorted before names are built so name i and country i stay aligned.
        Collections.sort(countryContacts, collatorComparator);
        countryNames.clear();
        for (int i = 0; i < countryContacts.size(); i++) {
            // Each entry reads as country name, a comma and space, then the rescue number.
            countryNames.add(countryContacts.get(i).countryName + ", " + countryContacts.get(i).rescueNumber);
        }

        countryListAdapter.updateItems(countryNames, selectedIndex);
        // Mode 1 makes the next tap pick a country instead of a region.
        setListVisibility(View.VISIBLE, 1);
    }

    private void applyContact(String number, String name) {
        // Any target other than 1 or 2 changes no values but still refreshes and revalidates.
        if (pickTarget == 1) {
            primaryContact = number;
            primaryName = name;
            // Shows the name when it is non-empty, otherwise the number.
            contactItems.get(0).setValue(primaryName.length() > 0 ? primaryName : primaryContact);
        } else if (pickTarget == 2) {
            secondaryContact = number;
            secondaryName = name;
            contactItems.get(1).setValue(secondaryName.length() > 0 ? secondaryName : secondaryContact);
        }
        contactAdapter.setContacts(contactItems);
        validateInputs(false);
    }

    //fonts
    private void applyFonts() {
        Typeface boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/HYGothic_A1_800.otf");
        Typeface semiBoldTypeface = Typeface.createFromAsset(getAssets(), "fonts/HYGothic_A1_600.otf");

        emergencyTitle.setTypeface(boldTypeface);
        popupCaption.setTypeface(semiBoldTypeface);
        cancelButton.setTypeface(semiBoldTypeface);
        nextButton.setTypeface(semiBoldTypeface);

        insuranceTitle.setTypeface(semiBoldTypeface);
        insuranceValue.setTypeface(boldTypeface);
    }

    private void showRegionList(int selectedIndex) {
        countryListAdapter.updateItems(regionCodes, selectedIndex);
        popupCaption.setText(getString(R.string.select_region_short));
        // Mode 0 makes the next tap load that region's countries.
        setListVisibility(View.VISIBLE, 0);
    }

    private void savePref(String key, String value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = sharedPref.edit();
        ed.putString(key, value);
        // commit writes synchronously and returns only when the value is stored.
        ed.commit();
    }

    /**
     * Called before each picker launch, on insurance confirm and on finish.
     */
    private void saveContacts() {
        savePref("SharPrefKey.primaryContact", primaryContact);
        savePref("SharPrefKey.primaryName", primaryName);
        savePref("SharPrefKey.secondaryContact", secondaryContact);
        savePref("SharPrefKey.secondaryName", secondaryName);
        // The emergency slot is saved as its display text, its rescue number under its own key;
        // the country id goes separately under contactListCountryCode.
        savePref("SharPrefKey.emergencyContact", contactItems.get(2).getValue());
        // The rescue number is looked up for countryCode at save time and stored apart from the
        // display text.
        savePref("SharPrefKey.emergencyNumber", DatabaseManager.getInstance().getCountryById(countryCode).rescueNumber);
        savePref("SharPrefKey.insuranceContact", contactItems.get(3).getValue());
        savePref("SharPrefKey.contactListCountryCode", countryCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picks are ignored and leave the current values.
        if (resultCode == Activity.RESULT_OK) {
            Uri result = data.getData();
            // The last URI segment is the phone row id used as the query argument.
            String id = result.getLastPathSegment();
            String filter = ContactsContract.CommonDataKinds.Phone._ID + "=?";
            Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, filter, new String[]{id}, null);
            int phoneIdx = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
            // A pick is applied only when exactly one row matches.
            if (phones.getCount() == 1 && phones.moveToFirst()) {
                int nameIdx = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                String name = phones.getString(nameIdx);
                String number = phones.getString(phoneIdx);
                // The request code, 1 or 2, chooses the slot, so the result lands where the picker
                // was opened for.
                pickTarget = requestCode;
                applyContact(number, name);
            }
            // The cursor is closed whether or not a row was applied.
            phones.close();
        }
    }

    private boolean isListVisible() {
        return emergencyListPopup.getVisibility() == View.VISIBLE;
    }

    void loadSavedContacts() {
        //read from pref
        primaryContact = getPref("SharPrefKey.primaryContact");
        primaryName = getPref("SharPrefKey.primaryName");
        if (primaryName.length() > 0) {
            contactItems.get(0).setValue(primaryName);
        } else {
            contactItems.get(0).setValue(primaryContact);
        }

        secondaryContact = getPref("SharPrefKey.secondaryContact");
        secondaryName = getPref("SharPrefKey.secondaryName");
        if (secondaryName.length() > 0) {
            contactItems.get(1).setValue(secondaryName);
        } else {
            contactItems.get(1).setValue(secondaryContact);
        }

        String emergency = getPref("SharPrefKey.emergencyContact");
        // An empty saved value keeps the row's current text.
        if (emergency.length() > 0) {
            contactItems.get(2).setValue(emergency);
        }

        String insurance = getPref("SharPrefKey.insuranceContact");
        if (insurance.length() > 0) {
            contactItems.get(3).setValue(insurance);
        }

        contactAdapter.setContacts(contactItems);

        countryCode = getPref("SharPrefKey.contactListCountryCode");
        // Countries are reloaded only when a code was saved.
        if (countryCode.length() > 0) {
            contactInfo = DatabaseManager.getInstance().getCountryById(countryCode);
            // An empty or missing continent (no matching row) leaves countryContacts as it was.
            // Picking a region later replaces this list anyway.
            if (contactInfo.continent != null && contactInfo.continent.compareTo("") != 0) {
                countryContacts = DatabaseManager.getInstance().getCountriesByContinent(contactInfo.continent);
            }
        }

        // Sets the next button state for the loaded values without warnings.
        validateInputs(false);
    }

    @Override
    public void onBackPressed() {
        // Back steps up one level: country list to region list, region list to hidden, editor to
        // the contact list, and only otherwise leaves the screen.
        if (isListVisible()) {
            //when the emergency list popup is opened
            if (selectedIndex == 1) {
                //return to top level
                showRegionList(-1);
            } else {
                //just hide the list
                setListVisibility(View.INVISIBLE, -1);
            }
        } else if (insuranceEditFrame.getVisibility() == View.VISIBLE) {
            insuranceEditFrame.setVisibility(View.INVISIBLE);
            mainRecyclerFrame.setVisibility(View.VISIBLE);
            hideKeyboard();
        } else {
            super.onBackPressed();
        }
    }

    private void finishSetup() {
        // Warns about the first missing value and stops if validation fails.
        if (validateInputs(true)) {
            saveContacts();
            if (fromSettings) {
                //just return without launching
                finish();
            } else {
                // The completion flag is written before the main screen starts.
                CommonUtils.putPreference(this, "first_setting_complete", true);
                Intent liveAdas = new Intent(this, LiveAdasActivity.class);
                // CLEAR_TASK with NEW_TASK removes the setup screens from the task, so back from
                // the main screen does not return here.
                liveAdas.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                liveAdas.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(liveAdas);
                finish();
            }
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(insuranceEdit.getWindowToken(), 0);
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(insuranceEdit, 0);
    }

    //the comparator for sorting String ignoring case
    private static final Comparator<String> caseInsensitiveComparator = new Comparator<String>() {
        public int compare(String o1, String o2) {
            // Orders region names ignoring letter case.
            return o1.compareToIgnoreCase(o2);
        }
    };

    private static final Comparator<CountryInfo> collatorComparator = new Comparator<CountryInfo>() {
        // Uses the default locale's collation, so country names sort by locale rules rather than
        // raw character codes.
        private final Collator collator = Collator.getInstance();
        public int compare(CountryInfo o1, CountryInfo o2) {
            return collator.compare(o1.countryName, o2.countryName);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //set window features
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_first_contact);

        //check indent args
        Intent intent = getIntent();
        // Only a true FROM_SETTINGS extra switches on settings mode.
        if (null != intent) {
            Bundle bundle = intent.getExtras();
            if (null != bundle) {
                if (bundle.getBoolean("FROM_SETTINGS")) {
                    fromSettings = true;
                }
            }
        }

        // The database manager is set up here, before every later getInstance call in this class.
        DatabaseManager.initializeInstance(new DatabaseHelper(getApplicationContext()));
        // Replaces the empty initial list, so initViews builds the adapter on the loaded regions.
        regionCodes = DatabaseManager.getInstance().getCountryContinents();
        Collections.sort(regionCodes, caseInsensitiveComparator);

        ActivityStack.addActivity(this);
        // loadSavedContacts must follow initViews because it writes into contactItems and the
        // adapter created there.
        initViews();
        loadSavedContacts();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Applies the regular-weight font to every view; applyFonts later overrides chosen views.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/HYGothic_A1_400.otf");
        CommonUtils.applyTypeface(getWindow().getDecorView(), typeface);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_READ_CONTACTS:
                // An empty result array, as from an interrupted request, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Relaunches the picker for the slot recorded before the permission request.
                    launchPicker(pickTarget);
                } else {
                    Toast.makeText(this, R.string.permission_denied_noti, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (null != bundle ) {
            // Only ever sets the flag; an intent without the extra leaves an earlier true in
            // place.
            if (bundle.getBoolean("FROM_SETTINGS")) {
                fromSettings = true;
            }
        }
    }
}
