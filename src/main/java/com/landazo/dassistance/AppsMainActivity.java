/*
 * Shows a four-entry menu screen and a popup for choosing which installed map application to use,
 * remembering the choice in default shared preferences. onCreate inflates the layout through the
 * overridden setContentView, which applies the regular font, then builds the sorted list of
 * candidate apps, resolves the saved choice into selectedNaviIndex while building the menu, and
 * finally builds the popup from that list and index. That order matters: the menu step reads
 * naviItems, and the popup step reads both naviItems and the resolved index. Menu taps are routed
 * by position; picking an app in the popup saves its package name and rewrites the label on the
 * navigation menu entry.
 */
package com.landazo.dassistance;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.landazo.dassistance.adapter.MenuAdapter;
import com.landazo.dassistance.adapter.NaviAdapter;
import com.landazo.dassistance.model.AppInfo;
import com.landazo.dassistance.model.MenuEntry;
import com.landazo.dassistance.utility.CommonUtils;
import com.landazo.dassistance.utility.NaviApps;
import com.landazo.dassistance.utility.RecyclerItemClickListener;
import com.landazo.dassistance.utility.SnappingLinearLayoutManager;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AppsMainActivity extends Activity
{
    private static final String TAG = AppsMainActivity.class.getSimpleName();
    /**
     * Orders apps by label with a Collator for the default locale, so labels compare by locale
     * rules rather than by raw character codes.
     */
    private static final Comparator<AppInfo> NAME_COMPARATOR =
            new Comparator<AppInfo>() {
                private final Collator collator = Collator.getInstance();

                public int compareNames(AppInfo app1, AppInfo app2) {
                    return collator.compare(app1.getLabel(), app2.getLabel());
                }

                @Override
                public int compare(AppInfo app1, AppInfo app2) {
                    return compareNames(app1, app2);
                }
            };

    private ImageView backButton;
    private TextView titleView;
    private ImageView carButton;

    private RecyclerView menuRecyclerView;
    private RecyclerView.LayoutManager menuLayoutManager;
    private MenuAdapter menuAdapter;
    private ArrayList<MenuEntry> menuItems;
    private ArrayList<AppInfo> naviItems = null;
    private int selectedNaviIndex = 0;
    private ListView naviListView;
    private PopupWindow naviPopup = null;
    private NaviAdapter naviAdapter = null;
    private Typeface regularTypeface;

    /**
     * position indexes naviItems because the popup adapter is built from that same list; index 2
     * of menuItems is the navigation entry, as added third in setupMenu.
     */
    private AdapterView.OnItemClickListener naviItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectedNaviIndex = position;
            // Saving the package name rather than the index keeps the choice valid when the
            // installed apps, and so their sorted positions, change.
            saveString("SharPrefKey.user.navigation", naviItems.get(position).getPackageName());
            menuItems.get(2).setValue(naviItems.get(position).getLabel());
            menuAdapter.setItems(menuItems);
            naviPopup.dismiss();
        }
    };

    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            switch(v.getId()) {
                case R.id.iv_back:
                    onBackPressed();
                    break;

                case R.id.iv_car:
                    // CLEAR_TOP reuses an existing LiveAdasActivity instance in the task, clearing
                    // activities above it, and finish() also drops this screen.
                    Intent intent = new Intent(getApplicationContext(), LiveAdasActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    break;

                default:
                    break;

            }
        }
    };

    private String getSavedString(String key) {
        String keyValue = "";
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Returns "" when the key was never saved, which never equals a real package name in
        // resolveSelectedNaviLabel.
        keyValue = sharedPref.getString(key, "");
        return keyValue;
    }


    private void onMenuItemSelected(View v, int position) {

        Intent intent;

        // Positions follow the order entries are added in setupMenu; any other position does
        // nothing.
        switch (position) {
            case 0:

                intent = new Intent(getApplicationContext(), SafeDrivingActivity.class);
                startActivity(intent);
                break;

            case 1:
                intent = new Intent(getApplicationContext(), Mycar_MainActivity.class);
                startActivity(intent);
                break;

            case 2:
                //navi
                naviAdapter.updateItems(naviItems, selectedNaviIndex);
                naviListView.setSelection(selectedNaviIndex);
                naviPopup.showAtLocation(v, Gravity.RIGHT, 0, 0);
                break;

            case 3:

                intent = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(intent);

                break;

        }
    }

    private void saveString(String key, String value) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor spEdit = sharedPref.edit();
        spEdit.putString(key, value);
        // commit() writes synchronously on the calling thread, so a following getSavedString
        // already sees the value.
        spEdit.commit();
    }

    private void setupMenu() {
        menuItems = new ArrayList<>();

        menuItems.add(new MenuEntry(getString(R.string.apps_menu_safe_driving_statistics), getString(R.string.apps_menu_safe_driving_statistics_desc), ""));
        menuItems.add(new MenuEntry(getString(R.string.apps_menu_my_car), getString(R.string.apps_menu_my_car_desc), ""));

        // Must run after naviItems is loaded; it also sets selectedNaviIndex, which setupNaviPopup
        // reads later.
        String naviTitle = resolveSelectedNaviLabel();
        menuItems.add(new MenuEntry(getString(R.string.apps_menu_navigation), getString(R.string.apps_menu_navigation_desc), naviTitle));

        menuItems.add(new MenuEntry(getString(R.string.apps_menu_settings), getString(R.string.apps_menu_settings_desc), ""));


        menuRecyclerView = (RecyclerView) findViewById(R.id.rv_adas_menu);
        menuAdapter = new MenuAdapter(this, menuItems);
        menuRecyclerView.setAdapter(menuAdapter);
        menuRecyclerView.setHasFixedSize(true);
        menuLayoutManager = new SnappingLinearLayoutManager(this, SnappingLinearLayoutManager.VERTICAL, false );
        menuRecyclerView.setLayoutManager(menuLayoutManager);
        menuRecyclerView.setItemAnimator(new DefaultItemAnimator());
        menuRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getApplicationContext(), menuRecyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                onMenuItemSelected(view, position);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));

        backButton = (ImageView) findViewById(R.id.iv_back);
        carButton = (ImageView) findViewById(R.id.iv_car);

        backButton.setOnClickListener(menuClickListener);
        carButton.setOnClickListener(menuClickListener);
        titleView = (TextView) findViewById(R.id.tv_title);

        // Runs after setContentView applied the regular font to every view, so the title keeps
        // this second font instead of being overwritten.
        applyTitleTypeface();
    }

    private void applyTitleTypeface() {
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/HYGothic_A1_800.otf");
        titleView.setTypeface(tf);
    }

    private ArrayList<AppInfo> loadNaviApps() {
        Intent mainIntent;
        // Activities answering ACTION_VIEW for a geo: URI are treated as navigation candidates.
        Uri uri = Uri.parse("geo: ");
        mainIntent = new Intent(Intent.ACTION_VIEW, uri);

        PackageManager pm = getPackageManager();
        List<ResolveInfo> rs = pm.queryIntentActivities(mainIntent, 0);

        ArrayList<AppInfo> allApps = new ArrayList<>();

        for (int i = 0; i < rs.size(); i++) {
            AppInfo app = new AppInfo(rs.get(i).activityInfo.packageName, rs.get(i).activityInfo.loadLabel(pm).toString(), rs.get(i).activityInfo.loadIcon(pm));

            allApps.add(app);
        }

        // Adds listed packages that do not answer the geo intent; packages not installed throw
        // NameNotFoundException and are skipped. Skipping duplicates relies on AppInfo's equals.
        for (String packageName : NaviApps.naviPackages) {
            try {

                PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);

                AppInfo app = new AppInfo(packageName, info.applicationInfo.loadLabel(pm).toString(), info.applicationInfo.loadIcon(pm));

                if (false == allApps.contains(app)) {
                    allApps.add(app);
                }
            } catch (PackageManager.NameNotFoundException ex) {
            }
        }


        Collections.sort(allApps, NAME_COMPARATOR);


        return allApps;
    }

    /**
     * Picks the first item whose package matches the saved one; failing that, the Google Maps
     * package, saving it as the new choice; failing both, index 0 with an empty label, saving "".
     * Example: items [A, com.google.android.apps.maps, C] with saved "X" give index 1 and Maps'
     * label. An empty list skips the loop and takes the last branch, so no element is read.
     */
    private String resolveSelectedNaviLabel() {
        String appLabel = "";
        String savedApp = getSavedString("SharPrefKey.user.navigation");

        String appPackageName;
        boolean googlemap = false;
        boolean found = false;
        int googleMapIndex = 0;

        for (int i = 0; i < naviItems.size(); i++) {
            appPackageName = naviItems.get(i).getPackageName();
            if (found == false && savedApp.equals(appPackageName)) {
                found = true;
                selectedNaviIndex = i;
            }

            if (googlemap == false && "com.google.android.apps.maps".equals(appPackageName)) {
                googlemap = true;
                googleMapIndex = i;
            }
        }
        if (found == true) {
            appLabel = naviItems.get(selectedNaviIndex).getLabel();
        } else {
            if (googlemap == true) {
                selectedNaviIndex = googleMapIndex;
                appLabel = naviItems.get(selectedNaviIndex).getLabel();
                saveString("SharPrefKey.user.navigation", naviItems.get(selectedNaviIndex).getPackageName());
            } else {
                selectedNaviIndex = 0;
                appLabel = "";
                saveString("SharPrefKey.user.navigation", "");
            }
        }
        return appLabel;
    }

    public void setupNaviPopup() {
        naviPopup = new PopupWindow(this);

        LayoutInflater popuplayoutInflater = getLayoutInflater();
        View naviPopupView = popuplayoutInflater.inflate(R.layout.popup_window_navigation, null);

        naviListView = (ListView) naviPopupView.findViewById(R.id.popup_navi_list);
        TextView popupTitle = (TextView) naviPopupView.findViewById(R.id.popup_navi_title);

        // regularTypeface is already set because onCreate calls setContentView before this method.
        popupTitle.setTypeface(regularTypeface);

        naviAdapter = new NaviAdapter(this, naviItems, selectedNaviIndex);
        naviListView.setAdapter(naviAdapter);
        naviListView.setClickable(true);
        naviListView.setOnItemClickListener(naviItemClickListener);

        naviPopup.setFocusable(true);
        naviPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Resources r = this.getResources();
        // dp values scale with screen density and the cast truncates: at density 2.0, 465.67 gives
        // 931.34, stored as 931, and 237.33 gives 474.66, stored as 474.
        int popupWidthpx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 465.67f, r.getDisplayMetrics());
        int popupHeightpx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 237.33f, r.getDisplayMetrics());

        naviPopup.setWidth(popupWidthpx);
        naviPopup.setHeight(popupHeightpx);

        naviPopup.setContentView(naviPopupView);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to precede setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_apps_main);

        // Loads the app list before setupMenu and setupNaviPopup, which both read naviItems.
        naviItems = loadNaviApps();

        setupMenu();
        setupNaviPopup();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only asks the VM for a collection after teardown; whether one runs is up to the runtime.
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
        // Runs on every setContentView call, so any layout set on this activity gets the regular
        // font across the whole decor view tree.
        regularTypeface = Typeface.createFromAsset(this.getAssets(), "fonts/HYGothic_A1_400.otf");
        CommonUtils.applyTypeface(getWindow().getDecorView(), regularTypeface);
    }
}
