/*
 * Shows a three-entry vertical menu that opens the last-parking, maintenance and diagnostic
 * screens, with a back button and a car button that returns to the live screen. initViews builds
 * the MenuItem list and binds it to the RecyclerView through SubMenuAdapter.
 * RecyclerItemClickListener turns taps into positions, and openSubMenu chooses the screen from the
 * position. setContentView applies the 400-weight font to every view first, and applyTitleFont
 * then gives the title the 800 weight.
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
import com.landazo.dassistance.utility.RecyclerItemClickListener;
import com.landazo.dassistance.utility.SnappingLinearLayoutManager;
import com.landazo.dassistance.utility.CommonUtils;

import java.util.ArrayList;

public class Mycar_MainActivity extends Activity {

    private static final String TAG = Mycar_MainActivity.class.getSimpleName();

    private TextView titleText;
    private ImageView backButton;
    private ImageView carButton;

    private RecyclerView subMenuRecycler;
    private RecyclerView.LayoutManager layoutManager;
    private ArrayList<MenuItem> menuItems;
    private SubMenuAdapter menuAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_mycar_main);

        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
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

    /**
     * The order of the items sets the positions openSubMenu switches on: 0 is last parking, 1 is
     * maintenance and 2 is diagnostic. Reordering one means changing the other to match.
     */
    private void initViews() {
        menuItems = new ArrayList<>();
        menuItems.add(new MenuItem(getString(R.string.mycar_menu_last_parking), getString(R.string.mycar_menu_last_parking_desc)));
        menuItems.add(new MenuItem(getString(R.string.mycar_menu_maintenance), getString(R.string.mycar_menu_maintenance_desc)));
        menuItems.add(new MenuItem(getString(R.string.mycar_menu_diagnostic), getString(R.string.mycar_menu_diagnostic_desc)));

        subMenuRecycler = (RecyclerView) findViewById(R.id.rv_adas_sub_menu);
        menuAdapter = new SubMenuAdapter(this, menuItems);
        subMenuRecycler.setAdapter(menuAdapter);
        // The menu always holds three items, so the RecyclerView's size does not depend on the
        // adapter's contents.
        subMenuRecycler.setHasFixedSize(true);

        // A vertical, non-reversed list using the snapping layout manager.
        layoutManager = new SnappingLinearLayoutManager(this, SnappingLinearLayoutManager.VERTICAL, false);
        subMenuRecycler.setLayoutManager(layoutManager);
        subMenuRecycler.setItemAnimator(new DefaultItemAnimator());

        // A tap is resolved to an adapter position and passed to openSubMenu; a long press does
        // nothing.
        subMenuRecycler.addOnItemTouchListener(new RecyclerItemClickListener(getApplicationContext(), subMenuRecycler,
            new RecyclerItemClickListener.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    openSubMenu(view, position);
                }

                @Override
                public void onItemLongClick(View view, int position) {

                }
            }
        ));

        backButton = (ImageView) findViewById(R.id.iv_back);
        carButton = (ImageView) findViewById(R.id.iv_car);

        backButton.setOnClickListener(clickListener);
        carButton.setOnClickListener(clickListener);

        titleText = (TextView) findViewById(R.id.tv_title);
        applyTitleFont();
    }

    /**
     * Each screen opens on top of this one, so back returns here; any position outside 0 to 2 is
     * ignored.
     */
    private void openSubMenu(View view, int position) {
        switch (position) {
            case 0:
                startActivity(new Intent(getApplicationContext(), LastParkActivity.class));
                break;

            case 1:
                startActivity(new Intent(getApplicationContext(), MaintenanceActivity.class));
                break;

            case 2:
                startActivity(new Intent(getApplicationContext(), DiagnosticActivity.class));
                break;
        }
    }

    private void applyTitleFont() {
        // Called from initViews after setContentView has run its font pass, so the title keeps
        // this heavier font.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/HYGothic_A1_800.otf");
        titleText.setTypeface(typeface);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.iv_back:
                    onBackPressed();
                    break;

                // CLEAR_TOP brings an existing live screen forward and clears anything above it in
                // the task; finish() closes this menu in every case.
                case R.id.iv_car:
                    Intent intent = new Intent(getApplicationContext(), LiveAdasActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                    break;
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        Typeface customFont = Typeface.createFromAsset(getAssets(), "fonts/HYGothic_A1_400.otf");
        CommonUtils.applyTypeface(getWindow().getDecorView(), customFont);
    }
}
