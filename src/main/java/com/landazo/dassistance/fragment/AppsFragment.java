/*
 * Drives a panel of four quick-setting icons (Bluetooth, screen brightness, auto-rotation, media
 * volume) above a one-column list of shortcuts. A tap on an icon toggles or adjusts its setting, a
 * long tap opens the matching system settings screen, and a list tap starts the chosen screen or
 * asks to exit. Icons are kept current by a Bluetooth state receiver and a settings observer
 * registered in onStart and removed in onStop, and are re-read in onResume. All of this goes
 * through the application context stored in onCreate.
 */
package com.landazo.dassistance.fragment;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CalendarContract;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.landazo.dassistance.AppsMainActivity;
import com.landazo.dassistance.CalibrationActivity;
import com.landazo.dassistance.LiveAdasActivity;
import com.landazo.dassistance.OBDVerificationActivity;
import com.landazo.dassistance.R;
import com.landazo.dassistance.adapter.AppCardAdapter;
import com.landazo.dassistance.adapter.DialogHelper;
import com.landazo.dassistance.callback.BackPressHandler;
import com.landazo.dassistance.utility.PermissionUtils;
import com.landazo.dassistance.utility.RecyclerItemClickListener;
import com.landazo.dassistance.utility.VolumeDialog;

/**
 * Quick-setting toggles (bluetooth, brightness, rotation, volume) and app shortcut menu.
 * Use the {@link AppsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AppsFragment extends Fragment implements View.OnClickListener, BackPressHandler
{
	/**
	 * Each brightness tap sets the level just above the current range: manual brightness up to 83
	 * goes to 108, up to 157 to 182, up to 254 to 255, and 255 switches to automatic; leaving
	 * automatic sets manual 59. Repeated taps thus run 59, 108, 182, 255, automatic, shown as the
	 * 20, 40, 70 and 100 icons and then the auto icon.
	 */
	private static int brightnessAutoLevel = 59;
	private static int brightnessLowLevel = 108;
	private static int brightnessMidLevel = 182;
	private static int brightnessHighLevel = 255;

	/**
	 * The thresholds are shared by updateBrightnessIcon and toggleAutoBrightness, so each level
	 * and the icon chosen for it stay in step.
	 */
	private static int brightnessLowThreshold = 83;
	private static int brightnessMidThreshold = 157;
	private static int brightnessHighThreshold = 254;
	private static int brightnessMaxLevel = 255;
	/**
	 * Matched in onRequestPermissionsResult against the request made by toggleBluetooth.
	 */
	private final int bluetoothRequestCode = 1300;

	private GridLayoutManager layoutManager;
	private RecyclerView recyclerView;
	private RecyclerView.Adapter menuAdapter;
	private ImageView bluetoothIcon;
	private ImageView brightnessIcon;
	private ImageView volumeIcon;
	private ImageView rotationIcon;
	private String firstParam;
	private String secondParam;
	private boolean initialized = false;
	private SettingsObserver settingsObserver;
	/**
	 * First brightness read by syncBrightness, written back when the cycle returns to automatic; 0
	 * means none recorded yet.
	 */
	private int lastBrightness = 0;
	private int savedBrightnessMode = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
	private int savedRotation = 0;
	private AudioManager audioManager;
	private VolumeDialog volumeDialog;
	/**
	 * Application context set in onCreate; the receiver and observer are registered and
	 * unregistered through this same object.
	 */
	private Context context = null;
	/**
	 * Maps each quick-setting icon to its system settings screen; any other view returns false so
	 * the long click is not marked as handled.
	 */
	private View.OnLongClickListener longClickListener = new View.OnLongClickListener()
	{
		@Override
		public boolean onLongClick(View v)
		{
			boolean isHandled = true;
			String intentStr = null;
			switch (v.getId())
			{
				case R.id.imageview_bt:
					intentStr = Settings.ACTION_BLUETOOTH_SETTINGS;
					break;
				case R.id.imageview_brightness:
					intentStr = Settings.ACTION_DISPLAY_SETTINGS;
					break;
				case R.id.imageview_rotate:
					intentStr = Settings.ACTION_DISPLAY_SETTINGS;
					break;
				case R.id.imageview_vol:
					intentStr = Settings.ACTION_SOUND_SETTINGS;
					break;
				default:
					isHandled = false;
			}

			if (isHandled)
			{
				getActivity().startActivity(new Intent(intentStr));
			}

			return isHandled;
		}
	};

	public AppsFragment()
	{
		// Required empty public constructor
	}

	/**
	 * Settings writes run off the main thread through AsyncTask.execute, which queues them on the
	 * serial executor, so a mode write and a level write issued together apply in call order.
	 */
	private void setBrightnessMode(final Context context, final int mode)
	{
		AsyncTask.execute(new Runnable()
		{
			@Override
			public void run()
			{
				Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, mode);
			}
		});
	}

	private void setBrightness(final Context context, final int brightness)
	{
		AsyncTask.execute(new Runnable()
		{
			@Override
			public void run()
			{
				Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
			}
		});
	}

	/**
	 * Positions follow the order of the R.array.app_actions labels and the icon array in
	 * onCreateView: calendar, AppsMainActivity, calibration, OBD verification, exit.
	 */
	private void onMenuItemSelected(View view, int pos)
	{
		switch (pos)
		{
			case 0:
				Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
				builder.appendPath("time");
				ContentUris.appendId(builder, System.currentTimeMillis());
				Intent intent = new Intent(Intent.ACTION_VIEW)
						.setData(builder.build());
				getActivity().startActivity(intent);
				break;
			case 1:
				intent = new Intent(context, AppsMainActivity.class);
				getActivity().startActivity(intent);
				break;
			case 2:
				intent = new Intent(context, CalibrationActivity.class);
				intent.putExtra("FROM_SETTINGS", true);
				getActivity().startActivity(intent);
				break;
			case 3:
				intent = new Intent(context, OBDVerificationActivity.class);
				intent.putExtra("FROM_SETTINGS", true);
				getActivity().startActivity(intent);
				break;
			case 4:
				showExitConfirm();
				break;
			default:
				break;
		}
	}

	private void showExitConfirm()
	{
		// The dialog reports back through this Handler; a message whose what is 1 finishes the
		// host activity, any other is ignored.
		DialogHelper dialogHelper = new DialogHelper(getActivity(), new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				if (msg.what == 1)
				{
					getActivity().finish();
				}
			}
		});

		dialogHelper.showQuestionNoTitle(getString(R.string.question_exit_app));
	}

	public static AppsFragment newInstance()
	{
		AppsFragment fragment = new AppsFragment();
		return fragment;
	}

	/**
	 * Automatic mode wins over the stored level; otherwise the level picks one of four icons by
	 * the shared thresholds, e.g. 182 is above 157 and at most 254, so it shows the 70 icon.
	 */
	private void updateBrightnessIcon(int brightnessMode, int brightness)
	{
		if (brightnessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
		{
			brightnessIcon.setImageResource(R.drawable.apps_set_bt_bright_auto);
		}
		else if (brightness <= brightnessLowThreshold)
		{
			brightnessIcon.setImageResource(R.drawable.apps_set_bt_bright_20);
		}
		else if (brightness <= brightnessMidThreshold)
		{
			brightnessIcon.setImageResource(R.drawable.apps_set_bt_bright_40);
		}
		else if (brightness <= brightnessHighThreshold)
		{
			brightnessIcon.setImageResource(R.drawable.apps_set_bt_bright_70);
		}
		else
		{
			brightnessIcon.setImageResource(R.drawable.apps_set_bt_bright_100);
		}
	}

	private void registerBluetoothReceiver(Context context)
	{
		// Register for broadcasts on BluetoothAdapter state change
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		context.registerReceiver(bluetoothReceiver, filter);
	}

	private void unregisterBluetoothReceiver(Context context)
	{
		context.unregisterReceiver(bluetoothReceiver);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Log.d("AppsFragment", "onCreateView");
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_apps, container, false);

		String[] actionsArray = getActivity().getResources().getStringArray(R.array.app_actions);

		recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);

		// context is already set here because onCreate runs before onCreateView; item taps go to
		// onMenuItemSelected by adapter position, long taps do nothing.
		recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context, recyclerView, new RecyclerItemClickListener.OnItemClickListener()
		{
			@Override
			public void onItemClick(View view, int position)
			{
				onMenuItemSelected(view, position);
			}

			@Override
			public void onItemLongClick(View view, int position)
			{
			}
		}));


		bluetoothIcon = (ImageView) view.findViewById(R.id.imageview_bt);
		brightnessIcon = (ImageView) view.findViewById(R.id.imageview_brightness);
		rotationIcon = (ImageView) view.findViewById(R.id.imageview_rotate);
		volumeIcon = (ImageView) view.findViewById(R.id.imageview_vol);

		bluetoothIcon.setOnClickListener(this);
		brightnessIcon.setOnClickListener(this);
		volumeIcon.setOnClickListener(this);
		rotationIcon.setOnClickListener(this);

		bluetoothIcon.setOnLongClickListener(longClickListener);
		brightnessIcon.setOnLongClickListener(longClickListener);
		volumeIcon.setOnLongClickListener(longClickListener);
		rotationIcon.setOnLongClickListener(longClickListener);

		menuAdapter = new AppCardAdapter(getActivity(), actionsArray,
				new int[]{R.drawable.apps_icon_calendar, R.drawable.apps_icon_adas
						, R.drawable.apps_icon_cali, R.drawable.apps_icon_obd,
						R.drawable.apps_icon_exit});
		recyclerView.setAdapter(menuAdapter);
		recyclerView.setHasFixedSize(true);
		// A span count of 1 lays the shortcuts out as a single vertical column.
		layoutManager = new GridLayoutManager(getActivity(), 1, GridLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());

		// Kept for updateVolumeIcon, which therefore needs this view to have been created first.
		audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

		/*
		 * Setup main menu listener
		 */
		ImageView iv_map = (ImageView) view.findViewById(R.id.imageView_map);
		ImageView iv_call = (ImageView) view.findViewById(R.id.imageView_call);
		ImageView iv_home = (ImageView) view.findViewById(R.id.imageView_home);
		ImageView iv_music = (ImageView) view.findViewById(R.id.imageView_music);
		ImageView iv_apps = (ImageView) view.findViewById(R.id.imageView_apps);

		// The host activity must be a LiveAdasActivity, since its shared listener is cast from it
		// and attached to the five main-menu icons.
		iv_map.setOnClickListener(((LiveAdasActivity) getActivity()).onClickListener);
		iv_call.setOnClickListener(((LiveAdasActivity) getActivity()).onClickListener);
		iv_home.setOnClickListener(((LiveAdasActivity) getActivity()).onClickListener);
		iv_music.setOnClickListener(((LiveAdasActivity) getActivity()).onClickListener);
		iv_apps.setOnClickListener(((LiveAdasActivity) getActivity()).onClickListener);
		iv_apps.setBackgroundResource(R.drawable.menu_apps_a);

		return view;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// After a grant only the icon is refreshed; the adapter is not toggled, so the user taps
		// again to switch Bluetooth.
		if (requestCode == bluetoothRequestCode)
		{
			// Received permission result for BLUETOOTH permission.
			// Check if the only required permission has been granted
			if (PermissionUtils.verifyPermissions(grantResults))
			{
				// BLUETOOTH permission has been granted, refresh the bluetooth icon
				Log.d("AppsFragment", "BLUETOOTH permission has now been granted");
				updateBluetoothIcon(context);

			}
			else
			{
				Log.d("AppsFragment", "BLUETOOTH permission was NOT granted.");
			}
		}
	}

	@Override
	public void onAttach(Context context)
	{
		Log.d("AppsFragment", "onAttach");
		super.onAttach(context);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d("AppsFragment", "onCreate");
		super.onCreate(savedInstanceState);
		if (getArguments() != null)
		{
			firstParam = getArguments().getString("param1");
			secondParam = getArguments().getString("param2");
		}

		context = getActivity().getApplicationContext();
	}

	public void updateBluetoothIcon(Context context)
	{
		// Without the permission the icon is left as it is; a tap asks for it (toggleBluetooth), and
		// onRequestPermissionsResult refreshes the icon once it is granted.
		if (PermissionUtils.hasBluetoothPermissions(context))
		{
			if (BluetoothAdapter.getDefaultAdapter().isEnabled())
			{
				bluetoothIcon.setImageResource(R.drawable.apps_set_bt_bluetooth);
			}
			else
			{
				bluetoothIcon.setImageResource(R.drawable.apps_set_bt_bluetooth_un);
			}
		}
	}

	/**
	 * The icon is set to the expected state at once; bluetoothReceiver sets it again when the
	 * adapter reports STATE_ON or STATE_OFF. Without permission nothing is toggled and the answer
	 * arrives in onRequestPermissionsResult.
	 */
	public void toggleBluetooth(Context context)
	{
		if (PermissionUtils.hasBluetoothPermissions(context))
		{
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (bluetoothAdapter.isEnabled())
			{
				bluetoothAdapter.disable();
				bluetoothIcon.setImageResource(R.drawable.apps_set_bt_bluetooth_un);
			}
			else
			{
				bluetoothAdapter.enable();
				bluetoothIcon.setImageResource(R.drawable.apps_set_bt_bluetooth);
			}
		}
		else
		{
			PermissionUtils.requestBluetoothPermissions(this, bluetoothRequestCode);
		}
	}

	@Override
	public boolean onBackPressed()
	{
		Log.v("AppsFragment", " onBackPressed ");
		return false;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * If either setting is missing the exception is logged and the icon is left unchanged.
	 * lastBrightness is filled only on the first nonzero read, so later reads do not move the
	 * value restored by toggleAutoBrightness.
	 */
	public void syncBrightness(Context context)
	{
		try
		{
			int brightessMode = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
			int brightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
			updateBrightnessIcon(brightessMode, brightness);
			if (lastBrightness == 0)
			{
				lastBrightness = brightness;
			}
		}
		catch (Settings.SettingNotFoundException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		Log.d("AppsFragment", "onActivityCreated");
	}

	@Override
	public void onStart()
	{
		super.onStart();
		Log.d("AppsFragment", "onStart");
		// Pairs with the unregistration in onStop(). Unregistering a receiver that was never registered
		// throws IllegalArgumentException, so the two must stay matched.
		registerBluetoothReceiver(context);
		// A new observer is built on every call, and onStop() unregisters the latest one.
		settingsObserver = new SettingsObserver(new Handler(), context);
		settingsObserver.register();
	}

	/**
	 * On Android 6.0 and later without the write-settings grant, this opens the system grant
	 * screen and returns with nothing changed; the user taps again once granted.
	 */
	public void toggleAutoBrightness(Context context)
	{
		ContentResolver cResolver = context.getContentResolver();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (!Settings.System.canWrite(context))
			{
				Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);

				return;
			}
		}

		// No icon is set here: the writes are asynchronous, and SettingsObserver calls
		// syncBrightness once the mode or level setting actually changes.
		try
		{
			int brightessMode = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
			int brightness = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
			if (brightessMode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
			{
				setBrightnessMode(context, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
				setBrightness(context, brightnessAutoLevel);
			}
			else
			{
				if (brightness <= brightnessLowThreshold)
				{
					setBrightness(context, brightnessLowLevel);
				}
				else if (brightness <= brightnessMidThreshold)
				{
					setBrightness(context, brightnessMidLevel);
				}
				else if (brightness <= brightnessHighThreshold)
				{
					setBrightness(context, brightnessHighLevel);
				}
				else
				{
					// Above 254 the cycle returns to automatic and writes back lastBrightness, or
					// the mid level 182 if none was recorded.
					setBrightnessMode(context, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
					if (lastBrightness != 0)
					{
						setBrightness(context, lastBrightness);
					}
					else
					{
						setBrightness(context, brightnessMidLevel);
					}
				}
			}
		}
		catch (Settings.SettingNotFoundException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onStop()
	{
		Log.d("AppsFragment", "onStop");
		super.onStop();
		// settingsObserver is set here because onStart, which creates it, runs before every
		// onStop.
		unregisterBluetoothReceiver(context);
		settingsObserver.unregister();
	}

	public void updateRotationIcon(Context context)
	{
		ContentResolver cResolver = context.getContentResolver();

		try
		{
			// ACCELEROMETER_ROTATION is 1 when auto-rotate is on and 0 when it is off.
			int autoRotate = Settings.System.getInt(cResolver, Settings.System.ACCELEROMETER_ROTATION);
			if (autoRotate == 1)
			{
				rotationIcon.setImageResource(R.drawable.apps_set_bt_rotate);
			}
			else
			{
				rotationIcon.setImageResource(R.drawable.apps_set_bt_rotate_un);
			}
		}
		catch (Settings.SettingNotFoundException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Uses the same write-settings gate as toggleAutoBrightness. Unlike the brightness writes,
	 * putInt here runs on the calling thread and the icon is set straight away; the observer later
	 * sets it again.
	 */
	public void toggleRotation(Context context)
	{
		ContentResolver cResolver = context.getContentResolver();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{

			if (!Settings.System.canWrite(context))
			{
				Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);

				return;
			}

		}


		try
		{
			int autoRotate = Settings.System.getInt(cResolver, Settings.System.ACCELEROMETER_ROTATION);
			if (autoRotate == 1)
			{
				Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
				rotationIcon.setImageResource(R.drawable.apps_set_bt_rotate_un);
			}
			else
			{
				Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
				rotationIcon.setImageResource(R.drawable.apps_set_bt_rotate);
			}

		}
		catch (Settings.SettingNotFoundException e)
		{
			e.printStackTrace();
		}
	}

	public void updateVolumeIcon(Context context)
	{
		// Only the media stream is checked: volume 0 shows the mute icon, any other level the
		// sound icon.
		int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		if (volume == 0)
		{
			volumeIcon.setImageResource(R.drawable.apps_set_bt_sound_mute);
		}
		else
		{
			volumeIcon.setImageResource(R.drawable.apps_set_bt_sound);
		}
	}

	/**
	 * One dialog is kept while it exists; dismissing it clears the field, so the next tap builds a
	 * new one, and refreshes the icon because the volume may have changed inside the dialog.
	 */
	public void showVolumeDialog(Context context)
	{
		if (volumeDialog == null)
		{
			volumeDialog = new VolumeDialog(getActivity(), R.style.noBorderDialog);

			volumeDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialogInterface)
				{
					volumeDialog = null;
					updateVolumeIcon(AppsFragment.this.context);
				}
			});
		}
		if (!volumeDialog.isShowing())
		{
			volumeDialog.show();
		}
	}

	@Override
	public void onClick(View view)
	{
		// Views other than the four quick-setting icons fall through and are ignored.
		int id = view.getId();
		if (id == R.id.imageview_bt)
		{
			toggleBluetooth(context);
		}
		else if (id == R.id.imageview_brightness)
		{
			toggleAutoBrightness(context);
		}
		else if (id == R.id.imageview_rotate)
		{
			toggleRotation(context);
		}
		else if (id == R.id.imageview_vol)
		{
			showVolumeDialog(context);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Log.d("AppsFragment", "onResume");
		// Icons are re-read here because the receiver and observer are unregistered in onStop(), so
		// changes made in the meantime go unseen.
		updateBluetoothIcon(context);
		syncBrightness(context);
		updateRotationIcon(context);
		updateVolumeIcon(context);
	}

	@Override
	public void onPause()
	{
		Log.d("AppsFragment", "onPause");
		super.onPause();
	}

	private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{


			String action = intent.getAction();

			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
			{
				// A missing EXTRA_STATE reads as -1 and, like the turning-on and turning-off
				// states, leaves the icon as it is.
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
				switch (state)
				{
					case BluetoothAdapter.STATE_OFF:
						bluetoothIcon.setImageResource(R.drawable.apps_set_bt_bluetooth_un);
						break;
					case BluetoothAdapter.STATE_ON:
						bluetoothIcon.setImageResource(R.drawable.apps_set_bt_bluetooth);
						break;
				}
			}


		}
	};

	/**
	 * Watches the rotation, brightness mode and brightness level settings and refreshes the
	 * matching icon. Callbacks come through the Handler made in onStart, which is bound to the
	 * main thread's looper, so icon updates run on the UI thread.
	 */
	private class SettingsObserver extends ContentObserver
	{

		private final Uri rotationUri = Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION);
		private final Uri brightnessModeUri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS_MODE);
		private final Uri brightnessUri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
		private Context context = null;

		public SettingsObserver(Handler handler, Context context)
		{
			super(handler);

			this.context = context;
		}

		public void register()
		{
			ContentResolver resolver = context.getContentResolver();

			// Removing this observer first means a repeated register call does not leave duplicate
			// registrations.
			resolver.unregisterContentObserver(this);
			resolver.registerContentObserver(rotationUri, false, this);
			resolver.registerContentObserver(brightnessModeUri, false, this);
			resolver.registerContentObserver(brightnessUri, false, this);
		}

		public void unregister()
		{
			ContentResolver resolver = context.getContentResolver();
			resolver.unregisterContentObserver(this);
		}

		@Override
		public void onChange(boolean selfChange)
		{
			// Forwards with a null Uri, which equals none of the three watched URIs, so such a
			// call refreshes nothing.
			onChange(selfChange, null);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri)
		{

			if (selfChange)
			{
				return;
			}

			if (rotationUri.equals(uri))
			{
				updateRotationIcon(context);
			}
			if (brightnessModeUri.equals(uri) || brightnessUri.equals(uri))
			{
				syncBrightness(context);
			}
		}
	}


}
