/*
 * Hosts the maintenance-record list and edit screens as fragments in one container, with a shared
 * toolbar and a delete-confirmation popup. The list fragment registers its records through
 * setItems and is redrawn through showRecords. Row and toolbar actions set selectedIndex, which
 * the edit fragment receives through newInstance and the popup's OK button reads. On OK, the popup
 * deletes through DriveDatabaseManager, either one record or all of them, and then refreshes the
 * list. setContentView binds the toolbar and loads the shared font, and it must run before
 * initDeletePopup and setToolbarButtons.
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
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.landazo.dassistance.adapter.MaintenanceAdapter;
import com.landazo.dassistance.callback.ItemListCallback;
import com.landazo.dassistance.database.DatabaseHelper;
import com.landazo.dassistance.database.DatabaseManager;
import com.landazo.dassistance.database.DriveDatabaseHelper;
import com.landazo.dassistance.database.DriveDatabaseManager;
import com.landazo.dassistance.database.MaintenanceRecord;
import com.landazo.dassistance.fragment.MaintenanceEditFragment;
import com.landazo.dassistance.fragment.MaintenanceListFragment;
import com.landazo.dassistance.utility.CommonUtils;

import java.util.ArrayList;

public class MaintenanceActivity extends AppCompatActivity implements MaintenanceAdapter.MaintenanceListener, ItemListCallback {

    private static final String TAG = MaintenanceActivity.class.getSimpleName();

    /**
     * Loaded in setContentView and used again for the popup text, so initDeletePopup must come
     * after setContentView.
     */
    private Typeface typeface;
    private ImageView ivDelete;
    private ImageView ivNew;
    private ImageView ivSave;
    /**
     * Built in onCreate; showDeletePopup rebuilds it if it is null.
     */
    private PopupWindow deletePopup = null;
    private int deleteType = 1; //1: 리스트에서 하나선택된 것 삭제, 2: 리스트 모두 다 삭제
    private View anchorView = null;
    private MaintenanceAdapter recordAdapter;

    /**
     * The same list object the list fragment passes to setItems, so the removals made by the
     * popup's OK button are what showRecords then draws.
     */
    private ArrayList<MaintenanceRecord> records = null;
	/**
	 * -1 means no single record is selected (a new record, or delete all); any other value indexes
	 * records.
	 */
	private int selectedIndex = -1;
	/**
	 * The car id from DatabaseManager, read once in onCreate and handed out to fragments through
	 * getCurrentId.
	 */
	private String currentId = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_maintenance);

        initDeletePopup();
        
        // Starts empty; fragments reach it through getAdapter.
        recordAdapter = new MaintenanceAdapter(getApplicationContext(), this, new ArrayList<MaintenanceRecord>());

        // Both database managers are set up before the list fragment is committed below, which is
        // why this order matters.
        DriveDatabaseManager.initializeInstance(new DriveDatabaseHelper(getApplicationContext()));
        
        DatabaseManager.initializeInstance(new DatabaseHelper(getApplicationContext()));
        currentId = DatabaseManager.getInstance().getLastCarUniqueId();
        
        // Using replace instead of add keeps the list off the back stack, so back from the list
        // leaves the activity.
        replaceFragment(MaintenanceListFragment.newInstance(), MaintenanceListFragment.className);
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
	 * Sets the title and deleteType for the chosen mode, then centres the popup; with an anchor
	 * view, the vertical offset is that view's baseline.
	 */
	private void showDeletePopup(boolean isDeleteAll) {
		if(deletePopup == null)
			initDeletePopup();
		
		TextView title = ((TextView) deletePopup.getContentView().findViewById(R.id.popup_maintenance_delete_title));
		if(isDeleteAll) {
			title.setText(R.string.delete_all_record_question);
			deleteType = 2;
		} else {
			title.setText(R.string.delete_record_question);
			deleteType = 1;
		}
        
        if (anchorView != null)
        	deletePopup.showAtLocation(anchorView, Gravity.CENTER, 0, anchorView.getBaseline());
        else
			deletePopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	}
    
    public void replaceFragment(Fragment fragment, String className) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, fragment, className);
        transaction.commit();
    }

    /**
     * Only this path adds to the back stack, so back returns from the edit screen to the list.
     * replaceFragment does not.
     */
    public void addFragment(Fragment fragment, String className) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.container, fragment, className);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        	// The keyboard is hidden before any toolbar action, so it does not stay up over the
        	// popup or the list.
        	Fragment detailfragment = getSupportFragmentManager().findFragmentByTag(MaintenanceEditFragment.className);
        	if(detailfragment != null)
        		((MaintenanceEditFragment) detailfragment).hideKeyboard(MaintenanceActivity.this);
        	
            switch (view.getId()) {
                case R.id.iv_back:
                	onBackPressed();
                    break;

                case R.id.iv_delete:
                	// On the edit screen, delete asks about a single record. On the list,
                	// selectedIndex is cleared first, so OK takes the delete-all branch.
                	if(detailfragment != null)
                		showDeletePopup(false);
                	else {
                		selectedIndex = -1;
                		showDeletePopup(true);
                	}
                	break;

                case R.id.iv_new:
                	newRecord();
                    break;
                    
                case R.id.iv_save:
                	saveRecord();
                    break;
            }
        }
    };

    private View.OnClickListener popupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        	// The popup closes before either button's action runs.
        	deletePopup.dismiss();
            
            switch (view.getId()) {
                case R.id.btn_cancel:
                    break;

                case R.id.btn_ok:
                	// For example, with selectedIndex 2, the row at index 2 is removed from
                	// records only if the database reports a deleted row; the edit screen is then
                	// popped if it is open. Delete-all clears the list only when rows were
                	// actually deleted.
                	if(selectedIndex != -1) {
                		if (DriveDatabaseManager.getInstance().deleteMaintenance(records.get(selectedIndex).getId()) > 0)
                			records.remove(selectedIndex);
                		
                		if(getSupportFragmentManager().findFragmentByTag(MaintenanceEditFragment.className) != null)
                			getSupportFragmentManager().popBackStack();
            		} else if (DriveDatabaseManager.getInstance().deleteAllMaintenance() > 0)
            			records.clear();
                	
                	// The list is redrawn after either delete path.
                	Fragment fragment = getSupportFragmentManager().findFragmentByTag(MaintenanceListFragment.className);
                	if(fragment != null)
                		((MaintenanceListFragment) fragment).showRecords();

            		// Reset so the next popup cannot reuse an old index.
            		selectedIndex = -1;
                    break;
            }
        }
    };
	
	@Override
	public void setItems(ArrayList<MaintenanceRecord> records) {
		// Keeps the caller's own list object, which the deletions above then modify.
		this.records = records;
	}

	@Override
	public ArrayList<MaintenanceRecord> getItems() {
		return records;
	}
	
	@Override
	public void onDetailClick(int index) {
		// The edit screen for an existing record goes on the back stack, so back returns to the
		// list.
		selectedIndex = index;
		addFragment(MaintenanceEditFragment.newInstance(selectedIndex), MaintenanceEditFragment.className);
	}

	@Override
	public void onDeleteClick(int index) {
		selectedIndex = index;
		showDeletePopup(false);
	}

	// bit 2: show "new", bit 4: show "save", bit 1: show "delete"
	@Override
	public void setToolbarButtons(int buttons) {
		// Bit 2 is checked before bit 4, so "new" wins when both are set. For example, buttons 3
		// shows new and delete and hides save; buttons 0 makes new INVISIBLE (keeping its space),
		// makes save GONE and hides delete.
		if((buttons & 2)  != 0) {
			ivNew.setVisibility(View.VISIBLE);
			ivSave.setVisibility(View.GONE);
			
		} else if((buttons & 4) != 0) {
			ivSave.setVisibility(View.VISIBLE);
			ivNew.setVisibility(View.GONE);
			
		} else {
			ivSave.setVisibility(View.GONE);
			ivNew.setVisibility(View.INVISIBLE);
		}
		
		if((buttons & 1) != 0)
			ivDelete.setVisibility(View.VISIBLE);
		else
			ivDelete.setVisibility(View.INVISIBLE);
	
	}

	/**
	 * Inflates the popup, makes it focusable with a transparent background, and sends both buttons
	 * to popupClickListener.
	 */
	public void initDeletePopup() {
        View popupView = getLayoutInflater().inflate(R.layout.popup_window_maintenance_delete, null);
        deletePopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        deletePopup.setFocusable(true);
        deletePopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        ((TextView) popupView.findViewById(R.id.popup_maintenance_delete_title)).setTypeface(typeface);
        Button cancelButton = (Button) popupView.findViewById(R.id.btn_cancel);
        cancelButton.setTypeface(typeface);
        cancelButton.setOnClickListener(popupClickListener);

        Button okButton = (Button) popupView.findViewById(R.id.btn_ok);
        okButton.setTypeface(typeface);
        okButton.setOnClickListener(popupClickListener);
        
        // The size is given in dp and converted for the screen density; at density 2.0 it becomes
        // 691 by 356 pixels, because the cast drops the fraction.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 345.67f, getResources().getDisplayMetrics());
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 178.0f, getResources().getDisplayMetrics());
        deletePopup.setWidth(width);
        deletePopup.setHeight(height);
        deletePopup.setContentView(popupView);
    }
	
	@Override
	public String getCurrentId() {
		return currentId;
	}
	
	/**
	 * Opens the edit screen with -1, the same no-selection value the popup uses.
	 */
	public void newRecord() {
		selectedIndex = -1;
		addFragment(MaintenanceEditFragment.newInstance(selectedIndex), MaintenanceEditFragment.className);
	}
	
	/**
	 * If the edit screen is open, it saves its record and is popped. In every case a new list
	 * fragment then replaces the container.
	 */
	public void saveRecord() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(MaintenanceEditFragment.className);
		if(fragment != null) {
			((MaintenanceEditFragment) fragment).saveRecord();
			getSupportFragmentManager().popBackStack();
		}

		replaceFragment(MaintenanceListFragment.newInstance(), MaintenanceListFragment.className);
	}

	@Override
	public MaintenanceAdapter getAdapter() {
		return recordAdapter;
	}
	
	@Override
	public void onBackPressed() {
		// When leaving the edit screen, the list is refreshed before the default back action pops
		// the edit fragment.
		if(getSupportFragmentManager().findFragmentByTag(MaintenanceEditFragment.className) != null) {
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(MaintenanceListFragment.className);
        	if(fragment != null)
        		((MaintenanceListFragment) fragment).showRecords();
		}
		
        super.onBackPressed();
    }
	
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        Typeface titleFont = Typeface.createFromAsset(getAssets(), "fonts/HYGothic_A1_800.otf");
        typeface = Typeface.createFromAsset(getAssets(), "fonts/HYGothic_A1_400.otf");
        CommonUtils.applyTypeface(getWindow().getDecorView(), typeface);

        ImageView backButton = (ImageView) findViewById(R.id.iv_back);
        ivDelete = (ImageView) findViewById(R.id.iv_delete);
        ivNew = (ImageView) findViewById(R.id.iv_new);
        ivSave = (ImageView) findViewById(R.id.iv_save);
        backButton.setOnClickListener(itemClickListener);
        ivDelete.setOnClickListener(itemClickListener);
        ivNew.setOnClickListener(itemClickListener);
        ivSave.setOnClickListener(itemClickListener);

        TextView titleText = (TextView) findViewById(R.id.tv_title);
        titleText.setTypeface(titleFont);
    }
}
