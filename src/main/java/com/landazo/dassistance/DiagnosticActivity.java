/*
 * Runs the diagnostic trouble code screen in a full-screen, title-less window that keeps the
 * display on, and serves as the listener the list and detail fragments call for the shared
 * adapter, the item list, the delete button and delete confirmation. onCreate builds the delete
 * popup, creates an empty adapter, initializes the database manager and places the list fragment
 * in the container. A row tap records selectedPosition, then either pushes a detail fragment onto
 * the back stack or opens the confirmation popup. Confirming deletes that record from the database
 * and from items, closes any open detail view, refreshes the list and clears the selection.
 */
package com.landazo.dassistance;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.landazo.dassistance.adapter.DtcAdapter;
import com.landazo.dassistance.callback.DeletePopupCallback;
import com.landazo.dassistance.database.DriveDatabaseHelper;
import com.landazo.dassistance.database.DriveDatabaseManager;
import com.landazo.dassistance.database.DriveRecord;
import com.landazo.dassistance.fragment.DtcDetailFragment;
import com.landazo.dassistance.fragment.DtcListFragment;
import com.landazo.dassistance.utility.CommonUtils;

import java.util.ArrayList;

public class DiagnosticActivity extends AppCompatActivity implements DtcAdapter.DtcActionListener, DeletePopupCallback {

    private final static String TAG = DiagnosticActivity.class.getSimpleName();

    /**
     * Created once in onCreate with an empty list and this activity as its listener; fragments
     * reach it through getAdapter.
     */
    private DtcAdapter adapter;
    /**
     * Assigned by a fragment through setItems and indexed by selectedPosition when a detail is
     * opened or a delete is confirmed.
     */
    private ArrayList<DriveRecord> items;

    /**
     * Built once in initDeletePopup and reused for every delete request from a row or from the
     * toolbar.
     */
    private PopupWindow deletePopup = null;
    /**
     * When null, the popup is centered on the window's decor view instead of an anchor.
     */
    private View deleteAnchor = null;
    /**
     * -1 means no row is chosen; onDetailClick and onDeleteClick set it, and confirming a delete
     * resets it.
     */
    private int selectedPosition = -1;

    private TextView titleView;
    private Typeface typeface;

    private ImageView deleteButton;
    private ImageView backButton;

    /**
     * Shared by the back and delete toolbar buttons and dispatched by view id.
     */
    private View.OnClickListener toolbarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.iv_back:
                    onBackPressed();
                    break;
                case R.id.iv_delete:
                    // The selection is left unchanged, so OK deletes only a row picked earlier,
                    // for example the one whose detail view is open.
                    showDeletePopup();
                    break;
            }
        }
    };

    // ================================================================================
    // Implementation

    private void showDeletePopup() {
        if(deleteAnchor != null) {
            // The anchor's baseline becomes the vertical offset from the centered position;
            // getBaseline returns -1 for a view that has no baseline.
            deletePopup.showAtLocation(deleteAnchor, Gravity.CENTER, 0, deleteAnchor.getBaseline());
        } else {
            deletePopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        }
    }

    private View.OnClickListener popupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The popup closes for both buttons; Cancel matches no case, so it does nothing more
            // and keeps selectedPosition.
            deletePopup.dismiss();
            switch (v.getId()) {
                case R.id.btn_ok:
                    // The row leaves items only when a row is picked and the database reports at
                    // least one deleted row.
                    if(selectedPosition >= 0 && DriveDatabaseManager.getInstance().deleteDtc(items.get(selectedPosition).getRecordId()) > 0) {
                        // Removes by index, so selectedPosition must still point at the deleted
                        // record.
                        items.remove(selectedPosition);
                    }

                    // Close the detail view if it is shown
                    if(getSupportFragmentManager().findFragmentByTag(DtcDetailFragment.SIMPLE_NAME) != null) {
                        // Undoes the back-stack transaction from addFragment, which uncovers the
                        // list.
                        getSupportFragmentManager().popBackStack();
                    }

                    // Refresh the list fragment
                    Fragment result = getSupportFragmentManager().findFragmentByTag(DtcListFragment.SIMPLE_NAME);
                    if(result != null) {
                        DtcListFragment instance = (DtcListFragment) result;
                        // Lets the list fragment redraw from the shortened items list.
                        instance.refreshList();
                    }
                    // Cleared even when nothing was deleted, so a later OK without a new selection
                    // deletes nothing.
                    selectedPosition = -1;
                    break;
            }
        }
    };

    /**
     * Nothing goes on the back stack, so Back cannot bring the replaced content back; onCreate
     * uses this for the list.
     */
    public void replaceFragment(Fragment fragment, String tag) {
        // obtain a fragment transaction
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // replace fragment that was in the container
        ft.replace(R.id.container, fragment, tag);
        // commit the fragment transaction to perform the replacement
        ft.commit();

    }

    /**
     * Recorded on the back stack, so Back or popBackStack removes the added fragment again.
     */
    public void addFragment(Fragment fragment, String tag) {
        // obtain a fragment transaction
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // add the fragment object into the container
        ft.add(R.id.container, fragment, tag);
        // add this transaction to the backstack
        ft.addToBackStack(null);
        // commit the fragment transaction to perform the addition
        ft.commit();
    }

    @Override
    public DtcAdapter getAdapter() {
        return adapter;
    }

    @Override
    public ArrayList<DriveRecord> getItems() {
        return items;
    }

    @Override
    public void setItems(ArrayList<DriveRecord> drivelist) {
        items = drivelist;
    }

    @Override
    public void setDeleteMode(boolean isVisible) {
        // INVISIBLE hides the icon but keeps its space, so the toolbar layout does not shift.
        if(isVisible) {
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            deleteButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDetailClick(int position) {
        // Set detail contents
        selectedPosition = position;
        // The detail fragment gets the memo of the tapped record, and the kept selectedPosition
        // lets the toolbar delete button act on that record.
        addFragment(DtcDetailFragment.newInstance(items.get(selectedPosition).getMemo()), DtcDetailFragment.SIMPLE_NAME);
    }

    @Override
    public void onDeleteClick(int position) {
        selectedPosition = position;
        showDeletePopup();
    }

    @Override
    public void setDeleteYNPopupAnchor(View anchor) {
        deleteAnchor = anchor;
    }

    /**
     * Reads the regular typeface field, which the overridden setContentView assigns, so it must be
     * called after the layout is set.
     */
    public void initDeletePopup() {
    	// layout을 inflate하여 View 객체를 얻는다.
		LayoutInflater inflater = getLayoutInflater();
        View contentView = inflater.inflate(R.layout.popup_window_diag_delete, null);        
        
        // Starts at wrap-content size; the fixed pixel size set below overrides it. Being
        // focusable, it receives key and touch input.
        deletePopup = new PopupWindow(contentView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        deletePopup.setFocusable(true);
        deletePopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView diagdeletetitle = (TextView) contentView.findViewById(R.id.popup_diag_delete_title);
        diagdeletetitle.setTypeface(typeface);

        Button cancelButton = (Button) contentView.findViewById(R.id.btn_cancel);
        cancelButton.setTypeface(typeface);
        cancelButton.setOnClickListener(popupClickListener);

        Button okButton = (Button) contentView.findViewById(R.id.btn_ok);
        okButton.setTypeface(typeface);
        okButton.setOnClickListener(popupClickListener);

        // Convert dp values to pixels
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 345.67f, getResources().getDisplayMetrics());    
        // At the same density the height is 178 × 2 = 356 px.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 178.00f, getResources().getDisplayMetrics());    
     
        deletePopup.setWidth(width);
        deletePopup.setHeight(height);
        deletePopup.setContentView(contentView);
    }

    // ================================================================================
    // Lifecycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Keep screen on
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The title and full-screen window flags above must be requested before content is set;
        // this call also runs the override below, which loads fonts and binds toolbar views.
        setContentView(R.layout.activity_diagnostic);

        // Placed after setContentView because the popup's text views use the typeface loaded
        // there.
        initDeletePopup();

        adapter = new DtcAdapter(getApplicationContext(), this, new ArrayList<DriveRecord>());

        // The database manager is initialized before the list fragment is attached and before the
        // delete confirmation calls getInstance.
        DriveDatabaseManager.initializeInstance(new DriveDatabaseHelper(getApplicationContext()));

        // Uses replace, so the list stays off the back stack and Back from the list leaves the
        // activity.
        replaceFragment(DtcListFragment.newInstance(), DtcListFragment.SIMPLE_NAME);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only requests a collection; the runtime may ignore it.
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

    // ================================================================================
    // Inherited methods

    @Override
    public void setContentView(int layoutResID) {
        // The layout must be inflated first, or the findViewById calls below find nothing.
        super.setContentView(layoutResID);

        Typeface boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/HYGothic_A1_800.otf");
        // The bold face is kept locally for the title; the regular face is stored for the popup
        // built afterward.
        typeface = Typeface.createFromAsset(getAssets(), "fonts/HYGothic_A1_400.otf");

        // Applied from the root of the window, before the title receives its bold override below.
        CommonUtils.applyTypeface(getWindow().getDecorView(), typeface);

        backButton = (ImageView) findViewById(R.id.iv_back);
        deleteButton = (ImageView) findViewById(R.id.iv_delete);

        backButton.setOnClickListener(toolbarClickListener);
        deleteButton.setOnClickListener(toolbarClickListener);

        titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setTypeface(boldTypeface);
    }

}
