/*
 * Shows ADAS settings as a three-row toggle list: a length-unit row and on/off rows for the LDWS
 * and FCWS alerts, all backed by the default SharedPreferences. initViews reads the stored values
 * into AdasAlert items, builds the list and prepares a unit popup. ExtraMenuAdapter reports switch
 * changes through onItemToggled with the row position. Turning the unit row on opens the popup
 * below it; picking a unit stores its index, updates the row text and dismisses, and every
 * dismissal switches the row back off. The two alert rows write their switch state straight to
 * preferences.
 */
package com.landazo.dassistance;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.landazo.dassistance.adapter.ExtraMenuAdapter;
import com.landazo.dassistance.adapter.UnitAdapter;
import com.landazo.dassistance.model.AdasAlert;
import com.landazo.dassistance.utility.CommonUtils;
import com.landazo.dassistance.utility.SnappingLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

public class SettingsAdasActivity extends Activity implements ExtraMenuAdapter.ToggleListener {
    private static final String TAG = SettingsAdasActivity.class.getSimpleName();
    /**
     * Index 0 is the unit row, 1 LDWS and 2 FCWS; onItemToggled and both popup listeners depend on
     * this order.
     */
    private ArrayList<AdasAlert> menuItems;
    /**
     * A label's position here is the stored units value: 0 for km, 1 for mile.
     */
    private List<String> unitLabels;
    private RecyclerView adasMenu;
    private RecyclerView.LayoutManager menuLayoutManager;
    private ExtraMenuAdapter menuAdapter;
    private ImageView backButton;
    private TextView titleView;
    private ListView popupList;
    private UnitAdapter popupAdapter;
    private PopupWindow popupWindow = null;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_back :
                    onBackPressed();
                    break;
            }
        }
    };

    private AdapterView.OnItemClickListener unitItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The tapped popup position becomes the stored units value and the row's message.
            // dismiss then triggers popupDismissListener, which pushes the changed message to the
            // adapter.
            putIntPreference("SharPrefKey.settings.units.length", position);
            menuItems.get(0).setMessage(unitLabels.get(position));
            popupWindow.dismiss();
        }
    };

    private PopupWindow.OnDismissListener popupDismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            // Runs on every dismissal, whether after a pick or not, so the unit row's switch reads
            // off again and the list shows the latest message.
            menuItems.get(0).setEnabled(false);
            menuAdapter.setItems(menuItems);
        }
    };

    private void putIntPreference(String key, int value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putInt(key, value);
        // commit writes synchronously, and its success result is ignored. Each helper fetches the
        // default preferences again on every call.
        editor.commit();
    }

    private void putBooleanPreference(String key, boolean value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putBoolean(key, value);
        editor.commit();
    }

    private boolean getBooleanPreference(String key) {
        // Missing alert keys read as true, so LDWS and FCWS start enabled until the user turns
        // them off.
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getBoolean(key, true);
    }

    private int getIntPreference(String key) {
        // A missing units key reads as 0, the km label. The stored value indexes unitLabels
        // directly, so it must stay 0 or 1.
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getInt(key, 0);
    }


    private void initViews() {
        menuItems = new ArrayList<>();
        unitLabels = new ArrayList<>();

        unitLabels.add(getString(R.string.length_unit_km));
        unitLabels.add(getString(R.string.length_unit_mile));

        // The unit row is built with its switch off and the label of the stored unit as its
        // message.
        menuItems.add(AdasAlert.create(getString(R.string.device_unit_title), false,
                unitLabels.get(getIntPreference("SharPrefKey.settings.units.length"))));
        menuItems.add(AdasAlert.create(getString(R.string.sdrive_ldws),
                getBooleanPreference("SharPrefKey.settings.sdrive.ldws")));
        menuItems.add(AdasAlert.create(getString(R.string.sdrive_fcws),
                getBooleanPreference("SharPrefKey.settings.sdrive.fcws")));

        adasMenu = (RecyclerView) findViewById(R.id.rv_settings_adas_menu);
        menuAdapter = new ExtraMenuAdapter(this, this, menuItems);
        adasMenu.setAdapter(menuAdapter);
        adasMenu.setHasFixedSize(true);
        menuLayoutManager = new SnappingLinearLayoutManager(this, RecyclerView.VERTICAL, false);
        adasMenu.setLayoutManager(menuLayoutManager);
        adasMenu.setItemAnimator(new DefaultItemAnimator());

        backButton = (ImageView) findViewById(R.id.iv_back);
        backButton.setOnClickListener(clickListener);

        titleView = (TextView) findViewById(R.id.tv_title);
        applyTitleTypeface();

        // Runs last because the popup adapter needs unitLabels filled. It must also finish before
        // any toggle reaches onItemToggled, which uses popupAdapter.
        setupPopup();
    }

    private void applyTitleTypeface() {
        Typeface typefaceBold = Typeface.createFromAsset(getAssets(), "fonts/HYGothic_A1_800.otf");
        titleView.setTypeface(typefaceBold);
    }

    public void setupPopup() {
        popupWindow = new PopupWindow(this);
        // Focusable lets the popup take touch and key focus while shown; the transparent
        // background leaves its look to the inflated layout.
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View layout = getLayoutInflater().inflate(R.layout.popup_window_unit, null);
        popupList = (ListView) layout.findViewById(R.id.popup_list);
        // The cast holds because initViews creates unitLabels as an ArrayList. The stored unit
        // index is passed along as the adapter's selected position.
        popupAdapter = new UnitAdapter(this, (ArrayList<String>) unitLabels,
                getIntPreference("SharPrefKey.settings.units.length"));
        popupList.setAdapter(popupAdapter);
        popupList.setClickable(true);
        popupList.setOnItemClickListener(unitItemClickListener);

        // The value is 68dp in pixels, for example 204px at density 3.0, and is used as the whole
        // popup's height; the width is set later from the toggled row.
        int popupItemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                68, getResources().getDisplayMetrics());

        popupWindow.setHeight(popupItemHeight);
        popupWindow.setContentView(layout);
        popupWindow.setOnDismissListener(popupDismissListener);
    }

    @Override
    public void onItemToggled(View view, int position, boolean isChecked) {
        switch (position) {
            case 0: {
                // Only turning the unit row on opens the popup. The adapter is refreshed with the
                // stored index first, so its marked choice matches preferences. The popup then
                // takes the row view's width and opens directly below it.
                if (isChecked) {
                    popupAdapter.updateItems((ArrayList<String>) unitLabels,
                            getIntPreference("SharPrefKey.settings.units.length"));
                    if(popupWindow != null) {
                        popupWindow.setWidth(view.getWidth());
                        popupWindow.showAsDropDown(view);
                    }
                }
            }
            break;
            case 1: {
                // Alert rows save their new state at once under their own keys, with no popup or
                // list refresh.
                putBooleanPreference("SharPrefKey.settings.sdrive.ldws", isChecked);
            }
            break;
            case 2: {
                putBooleanPreference("SharPrefKey.settings.sdrive.fcws", isChecked);
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // setContentView must come before initViews, so the views it looks up exist and the
        // regular font is applied before the bold title.
        setContentView(R.layout.activity_settings_adas);
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.gc();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        Typeface typefaceRegular = Typeface.createFromAsset(getAssets(), "fonts/HYGothic_A1_400.otf");
        CommonUtils.applyTypeface(getWindow().getDecorView(), typefaceRegular);
    }
}
