/*
 * Collects a vehicle's manufacturer, model, fuel type, displacement and a final car list entry as
 * five fields in a RecyclerView, each filled by picking from one shared ListView popup. Tapping a
 * field calls loadOptions, which queries the local database and, when data is missing, fetches the
 * brand list or one brand's car list over the network. A background task stores that car list,
 * then queries again and reopens the popup. popupMode records which list is showing and
 * selectedStep records where to resume after a request. Next validates all five fields, inserts or
 * updates the saved record, then finishes or opens the contact screen.
 */
package com.landazo.dassistance;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.landazo.dassistance.adapter.CarInfoAdapter;
import com.landazo.dassistance.adapter.VehicleAdapter;
import com.landazo.dassistance.database.CarDetail;
import com.landazo.dassistance.database.CarListItem;
import com.landazo.dassistance.database.DatabaseHelper;
import com.landazo.dassistance.database.DatabaseManager;
import com.landazo.dassistance.model.CarInfoField;
import com.landazo.dassistance.network.ApiEndpoints;
import com.landazo.dassistance.network.ChartCallback;
import com.landazo.dassistance.network.ResponseCallback;
import com.landazo.dassistance.utility.ActivityStack;
import com.landazo.dassistance.utility.CommonUtils;
import com.landazo.dassistance.utility.NetworkUtil;
import com.landazo.dassistance.utility.RecyclerItemClickListener;
import com.landazo.dassistance.utility.SnappingLinearLayoutManager;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 자동차 정보 입력 화면
 */
public class First_CarInfoActivity extends Activity {

	private static final String TAG = "First_CarInfoActivity";

	/**
	 * Field index, 0 to 4, that the user last asked to fill; network callbacks and the save task
	 * reopen this step once data arrives.
	 */
	private int selectedStep = 0;
	/**
	 * True when started with the FROM_SETTINGS extra: Next then reads OK, and saving finishes
	 * instead of opening the contact screen.
	 */
	private boolean isSettings = false;

	/**
	 * Saved record as read from the database: index 0 keys updates, 1 is the car list ID, 2 to 6
	 * are the five field values; empty means nothing is saved yet.
	 */
	private ArrayList<String> arrCarInfo = new ArrayList<String>();
	/**
	 * ID of the car list entry picked in step 4, or restored from the saved record.
	 */
	private String strSelectedCarListID = "";

	private TextView tvTitle;
	private TextView tvInfo;
	private Button btnCancel;
	private Button btnNext;

	private ListView lvCars;
	private FrameLayout flCarListDialog;
	private FrameLayout flProgress;
	private FrameLayout flMain;

	/**
	 * Option lists for steps 0 to 4; each is sorted in place before display, so a popup position
	 * indexes straight into it.
	 */
	private ArrayList<String> brands = new ArrayList<>();
	private ArrayList<String> models = new ArrayList<>();
	private ArrayList<String> fuelTypes = new ArrayList<>();
	private ArrayList<String> displacements = new ArrayList<>();
	private ArrayList<CarListItem> cars = new ArrayList<>();

	/**
	 * Pending network requests, kept so onPause can cancel them; their callbacks set them back to
	 * null when done.
	 */
	private ChartCallback brandRequest = null;
	private ChartCallback modelRequest = null;

	private VehicleAdapter carAdapter;
	private CarInfoAdapter carInfoAdapter;

	/**
	 * At most one save task is kept: a new car list response cancels the previous task.
	 */
	private CarListSaveTask carSaveTask = null;

	ArrayList<CarInfoField> vehicles;
	/**
	 * Maps brand name to the code sent in the car list request; parseBrandList fills it together
	 * with brands.
	 */
	HashMap<String, String> codeName = new HashMap<>();

	private RecyclerView rvCars;
	private RecyclerView.LayoutManager layoutManager;

	/**
	 * Car list table version stored locally and the one last sent by the server; a higher server
	 * version empties the table.
	 */
	private int localVersion = -1;
	private int serverVersion = -1;

	private View.OnClickListener onButtonClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_cancel:
				onBackPressed();
				break;
			case R.id.btn_next:
				if (validateInfo(true)) {
					saveCarInfo();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Writes the five fields to the saved record, sets a preference flag, then leaves the screen.
	 * Every index 0 to 4 of vehicles is read, so callers validate first.
	 */
	private void saveCarInfo() {

		// The unit is stripped before storing, e.g. 1998cc becomes 1998; restoreSavedCarInfo adds
		// it back.
		String strDisplay = vehicles.get(3).getValue().replace("cc", "");

		CarDetail car = DatabaseManager.getInstance().getVehicleByUniqueId(
				strSelectedCarListID);

		// With no saved record a new row is inserted. Otherwise the saved record is updated, keyed
		// by its first field. Either needs the selected car to be still in the car list.
		if (arrCarInfo.size() == 0 && car != null) {
			DatabaseManager.getInstance().insertCarInformation(
					strSelectedCarListID, vehicles.get(0).getValue(),
					vehicles.get(1).getValue(), vehicles.get(2).getValue(),
					strDisplay, vehicles.get(4).getValue(),
					car.getDetailOne(), car.getDetailTwo(), car.getDetailThree());
			// Reloads the record, so a second save from this screen takes the update path with the
			// new key.
			arrCarInfo = DatabaseManager.getInstance().getAllCarInformation();
		} else {
			if (car != null) {
				DatabaseManager.getInstance().updateCarInformation(
						arrCarInfo.get(0), strSelectedCarListID,
						vehicles.get(0).getValue(), vehicles.get(1).getValue(),
						vehicles.get(2).getValue(), strDisplay,
						vehicles.get(4).getValue(), car.getDetailOne(),
						car.getDetailTwo(), car.getDetailThree());
			}
		}

		for (int i = 0; i < vehicles.size(); i++) {
			Log.d(TAG, vehicles.get(i).getName() + " : "
					+ vehicles.get(i).getValue());
		}

		Log.i(TAG, "strSelectedCarListID : " + strSelectedCarListID);

		// Stored as true on every save, whichever branch ran above.
		CommonUtils.putPreference(First_CarInfoActivity.this,
				"ble.vehicle.info.updated", true);

		if (isSettings) {
			finish();
		} else {
			startActivity(new Intent(First_CarInfoActivity.this,
					First_ContactActivity.class));
		}
	}

	/**
	 * Checks fields in order 0 to 4 and stops at the first empty one, scrolling to it. With
	 * showMessage false only the toast is skipped; the scroll still happens.
	 */
	private boolean validateInfo(boolean showMessage) {

		if (vehicles.get(0).getValue().length() <= 0) {
			if (showMessage) {
				Toast.makeText(getApplicationContext(),
						R.string.car_infor_validity_brand, Toast.LENGTH_SHORT)
						.show();
			}
			scrollToStep(0);
			return false;
		}
		if (vehicles.get(1).getValue().length() <= 0) {
			if (showMessage) {
				Toast.makeText(getApplicationContext(),
						R.string.car_infor_validity_model, Toast.LENGTH_SHORT)
						.show();
			}
			scrollToStep(1);
			return false;
		}
		if (vehicles.get(2).getValue().length() <= 0) {
			if (showMessage) {
				Toast.makeText(getApplicationContext(),
						R.string.car_infor_validity_fuel, Toast.LENGTH_SHORT)
						.show();
			}
			scrollToStep(2);
			return false;
		}
		if (vehicles.get(3).getValue().length() <= 0) {
			if (showMessage) {
				Toast.makeText(getApplicationContext(),
						R.string.car_infor_validity_displacement,
						Toast.LENGTH_SHORT).show();
			}
			scrollToStep(3);
			return false;
		}

		if (vehicles.get(4).getValue().length() <= 0) {
			if (showMessage) {
				Toast.makeText(getApplicationContext(),
						R.string.car_infor_validity_date, Toast.LENGTH_SHORT)
						.show();
			}
			scrollToStep(4);
			return false;
		}

		return true;
	}

	/**
	 * Handles a pick from the popup. popupMode says which list is showing. position indexes that
	 * same list, because each show method sorts it in place before handing it to the adapter.
	 */
	private AdapterView.OnItemClickListener lvCarItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			switch (popupMode) {
			case 0: {
				// clearDownstream must run before setPopupMode, which resets the popupMode it
				// switches on. Picking a brand, for example, empties fields 1 to 4 and then opens
				// the model list.
				clearDownstream();
				setPopupMode(View.INVISIBLE, NO_SELECTION);

				String selectedItem = brands.get(position);
				vehicles.get(0).setValue(selectedItem);
				carInfoAdapter.setVehicles(vehicles);
				loadOptions(1);
			}
				break;
			case 1: {
				clearDownstream();
				setPopupMode(View.INVISIBLE, NO_SELECTION);

				String selectedItem = models.get(position);
				vehicles.get(1).setValue(selectedItem);
				carInfoAdapter.setVehicles(vehicles);
				loadOptions(2);
			}
				break;
			case 2: {
				clearDownstream();
				setPopupMode(View.INVISIBLE, NO_SELECTION);

				String selectedItem = fuelTypes.get(position);
				vehicles.get(2).setValue(selectedItem);
				carInfoAdapter.setVehicles(vehicles);
				loadOptions(3);
			}
				break;
			case 3: {
				clearDownstream();
				setPopupMode(View.INVISIBLE, NO_SELECTION);

				String selectedItem = displacements.get(position);
				vehicles.get(3).setValue(selectedItem);
				carInfoAdapter.setVehicles(vehicles);
				loadOptions(4);
			}
				break;
			// The last step clears nothing and opens no further list; it also keeps the entry's ID
			// for saving.
			case 4: {
				setPopupMode(View.INVISIBLE, NO_SELECTION);

				String selectedItem = cars.get(position).getName();
				vehicles.get(4).setValue(selectedItem);

				strSelectedCarListID = cars.get(position).getID();
				carInfoAdapter.setVehicles(vehicles);
			}
				break;
			}
		};
	};

	/**
	 * popupMode value for a hidden popup. Passed as previous, it makes a list scroll to its top.
	 */
	private static final int NO_SELECTION = -1;
	private int popupMode = NO_SELECTION;

	/**
	 * Any visibility other than VISIBLE resets popupMode to NO_SELECTION, so a hidden popup never
	 * carries a mode.
	 */
	private void setPopupMode(int visibility, int mode) {
		if (visibility == View.VISIBLE) {
			popupMode = mode;
			flCarListDialog.setVisibility(visibility);
		} else {
			popupMode = NO_SELECTION;
			flCarListDialog.setVisibility(visibility);
		}
	}

	/**
	 * Cases fall through, so mode 0 clears fields 1 to 4, mode 2 clears 3 and 4, and mode 4 clears
	 * nothing.
	 */
	private void clearDownstream() {
		switch (popupMode) {
		case 0: // brand, clear from model
			vehicles.get(1).setValue("");
		case 1:// model, clear from fuel(year)
			vehicles.get(2).setValue("");
		case 2:// fuel(year), clear from display
			vehicles.get(3).setValue("");
		case 3: // display, clear from date(carlistid)
			vehicles.get(4).setValue("");
		case 4:// car list, do nothing
		default:
			break;
		}
	}

	private boolean isPopupVisible() {
		return flCarListDialog.getVisibility() == View.VISIBLE;
	}

	/**
	 * Opens the option list for a field. Brand data must already be loaded (brands and codeName
	 * non-empty); otherwise requestBrands runs, and its success calls back here with selectedStep.
	 * A later step reads local rows matching the fields before it. If there are none and the brand
	 * has a code, requestModels fetches that brand's list, and the save task reopens the step.
	 */
	private void loadOptions(int nextStep) {

		// A tap while the popup is open is ignored, so selectedStep keeps the step on display.
		if (isPopupVisible()) {
			return;
		}

		// Example: tapping field 3 while fuel type is empty but model is set runs case 2 and shows
		// the fuel list, yet selectedStep stays 3.
		selectedStep = nextStep;
		// a step whose preceding value is still empty falls through to the step before it
		switch (nextStep) {
		case 4: {
			if (vehicles.get(3).getValue().length() > 0) {
				if (brands.size() > 0 && codeName.size() > 0) {
					cars.clear();
					String strDisplay = vehicles.get(3).getValue()
							.replace("cc", "");
					cars = DatabaseManager.getInstance().getCarYears(
							vehicles.get(0).getValue(),
							vehicles.get(1).getValue(),
							vehicles.get(2).getValue(), strDisplay);

					if (cars.size() > 0) {
						showCarList(NO_SELECTION);
						return;
					}

					// With no local rows, fetch the brand's car list when its code is known;
					// otherwise the user picks a brand again.
					if (codeName.containsKey(vehicles.get(0).getValue())) {
						requestModels(codeName.get(vehicles.get(0).getValue()));
					} else {
						showBrandList(NO_SELECTION);
					}
				} else {
					requestBrands();
				}
				return;
			}
		}
		case 3: {
			if (vehicles.get(2).getValue().length() > 0) {
				if (brands.size() > 0 && codeName.size() > 0) {
					displacements.clear();

					displacements = DatabaseManager.getInstance().getDisplacements(
							vehicles.get(0).getValue(),
							vehicles.get(1).getValue(),
							vehicles.get(2).getValue());

					if (displacements.size() > 0) {
						showDisplacementList(NO_SELECTION);
						return;
					}

					if (codeName.containsKey(vehicles.get(0).getValue())) {
						requestModels(codeName.get(vehicles.get(0).getValue()));
					} else {
						showBrandList(NO_SELECTION);
					}
				} else {
					requestBrands();
				}
				return;
			}
		}
		case 2: {
			if (vehicles.get(1).getValue().length() > 0) {

				if (brands.size() > 0 && codeName.size() > 0) {
					fuelTypes.clear();

					fuelTypes = DatabaseManager.getInstance().getFuelTypes(
							vehicles.get(0).getValue(),
							vehicles.get(1).getValue());

					if (fuelTypes.size() > 0) {
						showFuelList(NO_SELECTION);
						return;
					}

					if (codeName.containsKey(vehicles.get(0).getValue())) {
						requestModels(codeName.get(vehicles.get(0).getValue()));
					} else {
						showBrandList(NO_SELECTION);
					}

				} else {
					requestBrands();
				}
				return;
			}
		}
		case 1: {
			if (vehicles.get(0).getValue().length() > 0) {
				if (brands.size() > 0 && codeName.size() > 0) {
					models.clear();

					models = DatabaseManager.getInstance()
							.getModelsByManufacture(
									vehicles.get(0).getValue());

					if (models.size() > 0) {
						showModelList(NO_SELECTION);
						return;
					}

					if (codeName.containsKey(vehicles.get(0).getValue())) {
						requestModels(codeName.get(vehicles.get(0).getValue()));
					} else {
						showBrandList(NO_SELECTION);
					}

				} else {
					requestBrands();
				}
				return;
			}
		}
		// The brand list needs no earlier value, so the fall-through ends here.
		case 0: {
			if (brands.size() > 0 && codeName.size() > 0) {
				showBrandList(NO_SELECTION);
			} else {
				requestBrands();
			}
		}
			break;
		default:

			break;
		}
	}

	private void initViews() {
		flProgress = (FrameLayout) findViewById(R.id.frame_server_retrieve_progress);
		flMain = (FrameLayout) findViewById(R.id.frame_main_recycler_view);

		tvTitle = (TextView) findViewById(R.id.tv_vehicle);
		tvInfo = (TextView) findViewById(R.id.tv_vehicle_desc);
		btnCancel = (Button) findViewById(R.id.btn_cancel);
		btnNext = (Button) findViewById(R.id.btn_next);

		if (isSettings) {
			btnNext.setText(getString(R.string.ok_button));
		}

		btnCancel.setOnClickListener(onButtonClick);
		btnNext.setOnClickListener(onButtonClick);

		lvCars = (ListView) findViewById(R.id.listview_vehicle);
		lvCars.setOnItemClickListener(lvCarItemClickListener);

		// One adapter serves every popup list; each show method swaps in its items.
		carAdapter = new VehicleAdapter(this, brands, 0);
		lvCars.setAdapter(carAdapter);

		flCarListDialog = (FrameLayout) findViewById(R.id.frame_list_popup);

		rvCars = (RecyclerView) findViewById(R.id.rv_vehicle);

		vehicles = new ArrayList<>();

		// The order of these five items fixes the indices 0 to 4 used throughout, and their row
		// positions double as step numbers.
		addInfoItem(getString(R.string.car_infor_manufacture), "");
		addInfoItem(getString(R.string.car_infor_modelname), "");
		addInfoItem(getString(R.string.car_infor_fueltype), "");
		addInfoItem(getString(R.string.car_infor_displacement), "");
		addInfoItem(getString(R.string.car_infor_release_date), "");
		carInfoAdapter = new CarInfoAdapter(this, vehicles);

		rvCars.setAdapter(carInfoAdapter);
		rvCars.setHasFixedSize(true);

		layoutManager = new SnappingLinearLayoutManager(this,
				LinearLayoutManager.VERTICAL, false);
		rvCars.setLayoutManager(layoutManager);

		rvCars.setItemAnimator(new DefaultItemAnimator());
		// A tap on a row opens the list for that step.
		rvCars.addOnItemTouchListener(new RecyclerItemClickListener(
				getApplicationContext(), rvCars,
				new RecyclerItemClickListener.OnItemClickListener() {

					@Override
					public void onItemClick(View view, int position) {
						loadOptions(position);
					}

					@Override
					public void onItemLongClick(View view, int position) {

					}
				}));

		// Runs after setContentView has set the base font, so these faces replace it on the title
		// and buttons.
		applyFonts();
	}

	private void addInfoItem(String title, String value) {
		CarInfoField carinfo = new CarInfoField(title, value);
		vehicles.add(carinfo);
	}

	/**
	 * Case-insensitive order for the string option lists.
	 */
	private static final Comparator<String> strComparator = new Comparator<String>() {
		@Override
		public int compare(String lhs, String rhs) {
			return lhs.compareToIgnoreCase(rhs);
		}
	};

	/**
	 * Orders car list entries by name using the default locale's Collator.
	 */
	private static final Comparator<CarListItem> itemComparator = new Comparator<CarListItem>() {

		private final Collator collator = Collator.getInstance();

		@Override
		public int compare(CarListItem object1, CarListItem object2) {
			return collator.compare(object1.getName(), object2.getName());
		}

	};

	private void showBrandList(int previous) {
		scrollToStep(0);

		Collections.sort(brands, strComparator);

		carAdapter.updateItems(brands, previous);

		lvCars.setSelection((previous == NO_SELECTION) ? 0 : previous);

		setPopupMode(View.VISIBLE, 0);
	}

	private void showModelList(int previous) {
		scrollToStep(1);

		Collections.sort(models, strComparator);

		carAdapter.updateItems(models, previous);

		lvCars.setSelection((previous == NO_SELECTION) ? 0 : previous);

		setPopupMode(View.VISIBLE, 1);
	}

	private void showFuelList(int previous) {
		scrollToStep(2);

		Collections.sort(fuelTypes, strComparator);

		carAdapter.updateItems(fuelTypes, previous);

		lvCars.setSelection((previous == NO_SELECTION) ? 0 : previous);

		setPopupMode(View.VISIBLE, 2);
	}

	private void showDisplacementList(int previous) {
		scrollToStep(3);

		Collections.sort(displacements, strComparator);

		carAdapter.updateItems(displacements, previous);

		lvCars.setSelection((previous == NO_SELECTION) ? 0 : previous);

		setPopupMode(View.VISIBLE, 3);
	}

	private void showCarList(int previous) {
		scrollToStep(4);

		Collections.sort(cars, itemComparator);

		// Names are copied in the sorted order of cars, so popup position i shows cars.get(i),
		// whose ID the click listener keeps.
		ArrayList<String> dates = new ArrayList<>();

		for (int i = 0; i < cars.size(); i++) {
			dates.add(cars.get(i).getName());
		}

		carAdapter.updateItems(dates, previous);

		lvCars.setSelection((previous == NO_SELECTION) ? 0 : previous);

		setPopupMode(View.VISIBLE, 4);
	}

	/**
	 * Posted to the view's queue so the scroll runs after any pending layout, such as an adapter
	 * update just made.
	 */
	private void scrollToStep(final int step) {
		rvCars.post(new Runnable() {

			@Override
			public void run() {
				rvCars.smoothScrollToPosition(step);
			}
		});
	}

	private void applyFonts() {
		Typeface heavy = Typeface.createFromAsset(getAssets(),
				"fonts/HYGothic_A1_800.otf");
		Typeface regular = Typeface.createFromAsset(getAssets(),
				"fonts/HYGothic_A1_600.otf");
		tvTitle.setTypeface(heavy);
		btnCancel.setTypeface(regular);
		btnNext.setTypeface(regular);
	}

	/**
	 * Tolerates a layout with no progress frame.
	 */
	private void setProgressVisible(int visible) {
		if (flProgress != null) {
			flProgress.setVisibility(visible);
		}
	}

	/**
	 * Fetches the manufacturer list. With no connection only a toast shows and the popup stays
	 * closed. Progress is shown after execute and hidden by onFinish, onError or the parse.
	 */
	private void requestBrands() {
		int network = NetworkUtil.getConnectivityStatus(getApplicationContext());

		if (network == NetworkUtil.TYPE_NOT_CONNECTED) {
			Toast.makeText(this, getString(R.string.login_unable_connect),
					Toast.LENGTH_SHORT).show();
		} else {
			brandRequest = new ChartCallback(new ResponseCallback() {

				@Override
				public void onSuccess(JSONObject response) {
					parseBrandList(response);
					brandRequest = null;
				}

				@Override
				public void onFinish() {
					brandRequest = null;
					setProgressVisible(View.GONE);
				}

				@Override
				public void onProgress(int val) {
				}

				@Override
				public void onError(Throwable cause) {

					Log.w(TAG, "[onFailure] message : "
							+ cause.getMessage() + ", cause" + cause.getCause());

					// IO errors get the network-check message; other errors show the generic error
					// plus the exception message.
					if (cause instanceof IOException) {
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.login_network_check),
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.common_error)
										+ cause.getMessage(), Toast.LENGTH_SHORT)
								.show();
					}

					brandRequest = null;
					setProgressVisible(View.GONE);
				}
			});

			brandRequest.execute(ApiEndpoints.manufacturerUrl);
			setProgressVisible(View.VISIBLE);
		}
	}

	/**
	 * Fetches the car list for one brand code, appended to the list URL; the response goes to
	 * cacheModelList.
	 */
	private void requestModels(String code) {
		int network = NetworkUtil.getConnectivityStatus(getApplicationContext());

		if (network == NetworkUtil.TYPE_NOT_CONNECTED) {
			Toast.makeText(this, getString(R.string.login_unable_connect),
					Toast.LENGTH_SHORT).show();
		} else {
			modelRequest = new ChartCallback(new ResponseCallback() {

				@Override
				public void onSuccess(JSONObject response) {
					cacheModelList(response);
					modelRequest = null;
				}

				@Override
				public void onFinish() {
					modelRequest = null;
					setProgressVisible(View.GONE);
				}

				@Override
				public void onProgress(int val) {
				}

				@Override
				public void onError(Throwable cause) {

					Log.w(TAG, "[onFailure] message : "
							+ cause.getMessage() + ", cause" + cause.getCause());

					if (cause instanceof IOException) {
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.login_network_check),
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.common_error)
										+ cause.getMessage(), Toast.LENGTH_SHORT)
								.show();
					}

					modelRequest = null;
					setProgressVisible(View.GONE);
				}
			});

			modelRequest.execute(ApiEndpoints.carListUrl + code);
			setProgressVisible(View.VISIBLE);
		}
	}

	/**
	 * Checks result, success and ver in turn, logging and hiding progress on each failed check. A
	 * newer server version empties the stored car list table and saves the version. Each item is
	 * an array of code then name: an item [c, n] maps n to c and adds n to brands. A malformed
	 * item or a non-numeric ver ends in the catch.
	 */
	private void parseBrandList(JSONObject obj) {
		try {
			if (obj.has("result")) { // valid json?
				if ("success".equals(obj.getString("result"))) {
					if (obj.has("ver")) {
						serverVersion = Integer.parseInt(obj.getString("ver"));

						if (serverVersion > localVersion) {

							DatabaseManager.getInstance().clearTable(
									"tableCarList");
							DatabaseManager.getInstance().saveVersion(
									"tableCarList",
									String.valueOf(serverVersion));

							localVersion = serverVersion;
						}

						codeName.clear();
						brands.clear();

						JSONArray carArray = obj.getJSONArray("items");

						if (carArray.length() > 0) {
							for (int i = 0; i < carArray.length(); i++) {
								JSONArray vehicle = carArray.getJSONArray(i);
								codeName.put(vehicle.getString(1),
										vehicle.getString(0));
								brands.add(vehicle.getString(1));
							}

							setProgressVisible(View.GONE);

							// Brand data is now present, so this reopens the step the user asked
							// for.
							loadOptions(selectedStep);

						} else {
							Log.e(TAG, "items empty");
							setProgressVisible(View.GONE);
						}
					} else {
						Log.e(TAG, "ver key not exist");
						setProgressVisible(View.GONE);
					}
				} else {
					Log.e(TAG, "result is not success");
					setProgressVisible(View.GONE);
				}
			} else {
				Log.e(TAG, "result key not exist");
				setProgressVisible(View.GONE);
			}
		} catch (JSONException | NumberFormatException e) {
			e.printStackTrace();
			Log.e(TAG, "Exception : " + e.getMessage());
			setProgressVisible(View.GONE);
		}
	}

	/**
	 * Runs the same checks as parseBrandList; ver must be present but is not compared here.
	 * Non-empty items are handed to a background save.
	 */
	private void cacheModelList(JSONObject obj) {
		try {
			if (obj.has("result")) { // valid json?
				if ("success".equals(obj.getString("result"))) {
					if (obj.has("ver")) {
						JSONArray carArray = obj.getJSONArray("items");

						if (carArray.length() > 0) {

							if (carSaveTask != null) {
								carSaveTask.cancel(true);
							}

							// The brand is read now, at response time, as the type the rows are
							// stored under.
							carSaveTask = new CarListSaveTask(vehicles.get(0)
									.getValue(), carArray);
							carSaveTask.execute();
						} else {
							Log.e(TAG, "items empty");
							setProgressVisible(View.GONE);
						}
					} else {
						Log.e(TAG, "ver key not exist");
						setProgressVisible(View.GONE);
					}
				} else {
					Log.e(TAG, "result is not success");
					setProgressVisible(View.GONE);
				}
			} else {
				Log.e(TAG, "result key not exist");
				setProgressVisible(View.GONE);
			}
		} catch (JSONException | NumberFormatException e) {
			e.printStackTrace();
			Log.e(TAG, "Exception : " + e.getMessage());
			setProgressVisible(View.GONE);
		}
	}

	/**
	 * Fills the five fields from the saved record; with none saved they stay empty. Displacement
	 * is stored without its unit, so cc is appended, e.g. 1998 becomes 1998cc. A record shorter
	 * than seven entries stops at the first missing index and leaves the later fields as they
	 * were.
	 */
	void restoreSavedCarInfo() {

		arrCarInfo = DatabaseManager.getInstance().getAllCarInformation();

		if (arrCarInfo.size() == 0) {
			return;
		}

		try {
			strSelectedCarListID = arrCarInfo.get(1);
			vehicles.get(0).setValue(arrCarInfo.get(2));
			vehicles.get(1).setValue(arrCarInfo.get(3));
			vehicles.get(2).setValue(arrCarInfo.get(4));
			vehicles.get(3).setValue(arrCarInfo.get(5) + "cc");
			vehicles.get(4).setValue(arrCarInfo.get(6));
			carInfoAdapter.setVehicles(vehicles);
		} catch (IndexOutOfBoundsException e) {
			Log.e(TAG, "mArrCarInfo.size() : " + arrCarInfo.size());
			e.printStackTrace();
		}
	}

	/**
	 * Back first closes an open popup; only when the popup is hidden does the screen close.
	 */
	@Override
	public void onBackPressed() {
		if (isPopupVisible()) {
			setPopupMode(View.INVISIBLE, NO_SELECTION);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.acticity_first_car_info);

		Intent in = getIntent();
		if (in != null) {
			Bundle b = in.getExtras();
			if (b != null && b.getBoolean("FROM_SETTINGS")) {
				isSettings = true;
			}
		}

		// The database manager must be initialised before the version and record reads below.
		DatabaseHelper database = new DatabaseHelper(getApplicationContext());
		DatabaseManager.initializeInstance(database);

		initViews();

		String strVersion = DatabaseManager.getInstance().getVersionCode(
				"tableCarList");

		// A stored version that is not a number becomes 0, so any positive server version clears
		// and refills the car list table.
		try {
			localVersion = Integer.parseInt(strVersion);
		} catch (NumberFormatException nfe) {
			localVersion = 0;
		}

		// Runs after initViews, which creates the five fields it fills.
		restoreSavedCarInfo();

		ActivityStack.addActivity(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Bundle b = intent.getExtras();

		if (b != null && b.getBoolean("FROM_SETTINGS")) {
			isSettings = true;
		}
	}

	/**
	 * Cancels all pending work and drops the references; a cancelled save task then ends in
	 * onCancelled instead of onPostExecute.
	 */
	@Override
	protected void onPause() {

		super.onPause();
		if (brandRequest != null) {
			brandRequest.cancel(true);
			brandRequest = null;
		}

		if (modelRequest != null) {
			modelRequest.cancel(true);
			modelRequest = null;
		}

		if (carSaveTask != null) {
			carSaveTask.cancel(true);
			carSaveTask = null;
		}
	}

	/**
	 * Stores one brand's car list rows off the main thread, then, back on the main thread, reopens
	 * selectedStep from the new rows.
	 */
	private class CarListSaveTask extends AsyncTask<Void, Void, Void> {

		private final String type;
		private final JSONArray models;

		public CarListSaveTask(String type, JSONArray models) {
			this.models = models;
			this.type = type;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			DatabaseManager.getInstance()
					.insertVehicleList(type, models);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			setProgressVisible(View.GONE);

			// Steps 2 to 4 query again directly rather than through loadOptions, which would
			// request again when no rows match. An empty result falls back to the model step via
			// loadOptions(1).
			switch (selectedStep) {
			case 1: {
				loadOptions(1);
			}
				break;
			case 2: {
				fuelTypes.clear();

				fuelTypes = DatabaseManager.getInstance().getFuelTypes(
						vehicles.get(0).getValue(),
						vehicles.get(1).getValue());

				if (fuelTypes.size() > 0) {
					showFuelList(NO_SELECTION);
				} else {
					loadOptions(1);
				}

			}
				break;
			case 3: {
				displacements.clear();

				displacements = DatabaseManager.getInstance().getDisplacements(
						vehicles.get(0).getValue(), vehicles.get(1).getValue(),
						vehicles.get(2).getValue());

				if (displacements.size() > 0) {
					showDisplacementList(NO_SELECTION);
				} else {
					loadOptions(1);
				}

			}
				break;
			case 4: {
				cars.clear();
				String strDisplay = vehicles.get(3).getValue()
						.replace("cc", "");
				cars = DatabaseManager.getInstance().getCarYears(
						vehicles.get(0).getValue(), vehicles.get(1).getValue(),
						vehicles.get(2).getValue(), strDisplay);

				if (cars.size() > 0) {
					showCarList(NO_SELECTION);
				} else {
					loadOptions(1);
				}
			}
				break;
			default:

				break;
			}
		}

		/**
		 * Both cancel callbacks hide progress, whichever form the platform calls.
		 */
		@Override
		protected void onCancelled(Void result) {
			super.onCancelled(result);
			setProgressVisible(View.GONE);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			setProgressVisible(View.GONE);
		}
	}

	/**
	 * Applies one base font to every view in the new layout; applyFonts later replaces it on the
	 * title and buttons.
	 */
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);

		Typeface font = Typeface.createFromAsset(getAssets(),
				"fonts/HYGothic_A1_400.otf");
		View v = getWindow().getDecorView();
		CommonUtils.applyTypeface(v, font);
	}
}
