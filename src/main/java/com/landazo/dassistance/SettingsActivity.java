/*
 * Presents the settings menu as a vertical list of four title-and-description rows and sends each
 * tap to the matching screen. onCreate sets full-screen and keep-screen-on window flags. The
 * overridden setContentView then inflates the layout and passes its decor view to
 * CommonUtils.applyTypeface with the regular font. After that, initViews builds the list, wires
 * the header buttons and sets the bold title font. A row tap reaches onMenuItemClick through
 * RecyclerItemClickListener with the row's position.
 */
package com.landazo.dassistance;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.landazo.dassistance.adapter.SubMenuAdapter;
import com.landazo.dassistance.model.MenuItem;
import com.landazo.dassistance.utility.CommonUtils;
import com.landazo.dassistance.utility.RecyclerItemClickListener;
import com.landazo.dassistance.utility.SnappingLinearLayoutManager;

import java.util.ArrayList;

public class SettingsActivity extends Activity {
    private static final String TAG = SettingsActivity.class.getSimpleName();

    private RecyclerView settingsMenu;
    private RecyclerView.LayoutManager menuLayoutManager;
    private ArrayList<MenuItem> menuItems;
    private SubMenuAdapter menuAdapter;
    private ImageView backButton, carButton;
    private TextView titleView;

    /**
     * Must run after setContentView, since every findViewById here needs the inflated layout. The
     * order of the four items fixes their positions 0 to 3, which onMenuItemClick maps to screens,
     * so adding or reordering a row means changing both places.
     */
    private void initViews() {
        // setup menu items
        menuItems = new ArrayList<>();

        menuItems.add(new MenuItem(getString(R.string.settings_vehicle_information), getString(R.string.settings_vehicle_information_desc)));
        menuItems.add(new MenuItem(getString(R.string.settings_emergency_call), getString(R.string.settings_emergency_call_desc)));
        menuItems.add(new MenuItem(getString(R.string.settings_adas_information), getString(R.string.settings_adas_information_desc)));
        menuItems.add(new MenuItem(getString(R.string.settings_device_information), getString(R.string.settings_device_information_desc)));

        // setup menu adapter
        settingsMenu = (RecyclerView)findViewById(R.id.rv_settings_menu);
        menuAdapter = new SubMenuAdapter(this, menuItems);
        settingsMenu.setAdapter(menuAdapter);
        // Tells RecyclerView that changes to the items never change the list's own size, so it can
        // skip relaying out the list itself.
        settingsMenu.setHasFixedSize(true);
        menuLayoutManager = new SnappingLinearLayoutManager(this, RecyclerView.VERTICAL, false);
        settingsMenu.setLayoutManager(menuLayoutManager);
        settingsMenu.setItemAnimator(new DefaultItemAnimator());
        // Taps are detected by a touch listener on the RecyclerView rather than by click listeners
        // on the rows; long presses are received and ignored.
        settingsMenu.addOnItemTouchListener(new RecyclerItemClickListener(getApplicationContext(), settingsMenu,
                new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                onMenuItemClick(view, position);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));

        backButton = (ImageView)findViewById(R.id.iv_back);
        carButton = (ImageView)findViewById(R.id.iv_car);

        backButton.setOnClickListener(clickListener);
        carButton.setOnClickListener(clickListener);

        titleView = (TextView)findViewById(R.id.tv_title);
        // This runs after the regular-font pass in setContentView, so the bold face is the last
        // one set on the title.
        applyTitleTypeface();
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_back :
                    onBackPressed();
                    break;
                case R.id.iv_car :
                    // If LiveAdasActivity is already in the task, FLAG_ACTIVITY_CLEAR_TOP closes
                    // every activity above it instead of stacking a new copy on top; finish then
                    // removes this screen as well.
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

    /**
     * On item clicked event
     * @param view
     * @param position
     */
    private void onMenuItemClick(View view, int position) {
        // Positions match the item order in initViews, and any other position starts nothing. Only
        // the first two screens receive FROM_SETTINGS set to true; the ADAS and device screens are
        // started without extras.
        Intent intent;
        switch (position) {
            case 0 : {
                // navigate to vehicle information activity
                intent = new Intent(getApplicationContext(), First_CarInfoActivity.class);
                intent.putExtra("FROM_SETTINGS", true);
                startActivity(intent);
            }
            break;
            case 1 : {
                // navigate to emergency information activity
                intent = new Intent(getApplicationContext(), First_ContactActivity.class);
                intent.putExtra("FROM_SETTINGS", true);
                startActivity(intent);
            }
            break;
            case 2 : {
                // navigate to adas information activity
                startActivity(new Intent(getApplicationContext(), SettingsAdasActivity.class));
            }
            break;
            case 3 : {
                // navigate to device information activity
                startActivity(new Intent(getApplicationContext(), SettingsDeviceActivity.class));
            }
            break;
        }
    }

    private void applyTitleTypeface() {
        Typeface typefaceBold = Typeface.createFromAsset(getAssets(), "fonts/HYGothic_A1_800.otf");
        titleView.setTypeface(typefaceBold);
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
        // setContentView must come before initViews, because the override inflates the layout that
        // initViews looks up and applies the regular font that initViews then replaces on the
        // title.
        setContentView(R.layout.activity_settings_main);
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
        // The decor view is passed with the regular font before initViews sets the adapter, so the
        // menu rows the adapter creates later are not part of this pass.
        CommonUtils.applyTypeface(getWindow().getDecorView(), typefaceRegular);
    }
}
