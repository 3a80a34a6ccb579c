/*
 * Runs a background service that keeps a BLE link to a bonded device whose name is in
 * BleUtil.deviceNames, driven by broadcast commands that arrive at commandReceiver. Start requests
 * and most commands end in scheduleRestCheck, which posts a BG_BT_CHECK message. restCheckHandler
 * then either calls connectToBle or posts itself again every 30 seconds while the adapter is off.
 * connectToBle finds the bonded device, and startScan replaces bleManager with a new BTManager one
 * second later. bleManager is the shared state: null means no connection attempt is live, and
 * every command checks it first. Firmware upgrade progress is shown in an ongoing notification and
 * sent out as broadcasts.
 */
package com.landazo.dassistance.bluetooth;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.landazo.dassistance.LiveAdasActivity;
import com.landazo.dassistance.R;
import com.landazo.dassistance.RebondActivity;
import com.landazo.dassistance.database.ByteUtils;
import com.landazo.dassistance.database.DatabaseHelper;
import com.landazo.dassistance.database.DatabaseManager;
import com.landazo.dassistance.utility.CommonUtils;

import java.util.ArrayList;
import java.util.Set;

public class BTService extends Service {
	
	// ------------------------------------------------------------------------
	private static final int 		BG_BT_CHECK = 4001;
	private static final String		TAG = "BTService";
	/**
	 * Notification id shared by the show, update and end upgrade methods, so each update replaces
	 * the same notification and cancel removes it.
	 */
	private static final int		HT_NID = 1818;
	
	/**
	 * Copied into BTManager.state whenever a manager is created or the mode changes. It is 300
	 * after construction, and each onStartCommand overwrites it with 301.
	 */
	private int						adasMode;
	private int 					notificationId;
	
	/**
	 * Created in onStartCommand. Toasts and the delayed connect steps are posted through it, so
	 * those paths depend on a start command having run.
	 */
	private Handler 				uiHandler;
	
	/**
	 * Gates both scheduleRestCheck and the handler's polling. It starts true.
	 */
	private boolean		 			autoConnectEnabled;
	/**
	 * Set to false for good once connectToBle finds no BLE feature, which ends the background
	 * check chain.
	 */
	private boolean		 			bleSupported;
	
	/**
	 * Built by showUpgradeNotification and reused by updateUpgradeProgress. endUpgradeNotification
	 * clears it and the manager, so progress updates are valid only between show and end.
	 */
	private Notification.Builder 	notificationBuilder;
	private NotificationManager		notificationManager;
	
	/**
	 * Obtained on first use in connectToBle and handed to each new BTManager. findBondedDevice
	 * reads the bonded set from it.
	 */
	private BluetoothAdapter		bluetoothAdapter; // Bluetooth
	
	/**
	 * Current connection manager. It is replaced on every scan and released and nulled by
	 * resetManager, so code must check it for null again after any reset.
	 */
	private BTManager 				bleManager; // BLE 관리자
	
	
	/**
	 * Only sets defaults. The receiver is registered in onCreate and the handler is created in
	 * onStartCommand.
	 */
	public BTService() {
		super();
		
		bluetoothAdapter = null;
		bleManager = null;
		
		autoConnectEnabled = true;
		bleSupported = true;
		adasMode = 300;
		
		notificationId = HT_NID;
	}
	
	/**
	 * Level 1 logs as an error; every other level logs as info.
	 */
	private void log(int iLogLevel, String strMessage) {
		switch(iLogLevel) {
		case 1:
			Log.e(TAG, strMessage);
			break;
		default:
			Log.i(TAG, strMessage);
			break;
		}
	}
	
	//
	// Clear all related Objects
	////////////////////////////////////////////////////////////////////////////////
	private void resetManager(boolean flagRun) {
		// Releases the manager before dropping the reference. flagRun true queues a new check at
		// once, so with auto connect on the service tries to connect again. Adapter shutdown and
		// reconnectBle pass false.
		log(0, "clearManager() called.");
		if(null != bleManager ) bleManager.release();
		bleManager = null;
		
		if(flagRun) scheduleRestCheck();
	}
	
	/********************************************************************************
	 * BroadcastReceiver for service commands
	 ********************************************************************************/
	private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
		// Handles every action added in registerActionReceiver. Requests that need the manager are
		// ignored, or answered as disconnected, while bleManager is null.
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			log(0, "BroadcastReceiver() : action > " + action);
				
			// The mode falls back to 300 when the extra is missing.
			if("com.hyic.aeb.action.adas.mode.change".equals(action)) {
				int iMode = intent.getIntExtra("com.hyic.aeb.extra.adas.mode", 300);
				
				setAdasMode(iMode);
			}
			else if("com.hyic.dassistance.ble.req.connectcheck".equals(action)) { // 연결 체크 Intent
				// Answers with a response broadcast rather than a return value. A null manager
				// counts as disconnected.
				if (null == bleManager ) {
					broadcastAction("com.hyic.dassistance.ble.res.disconnected");
				} else {
					if (bleManager.isConnected()) broadcastAction("com.hyic.dassistance.ble.res.connected");
					else broadcastAction("com.hyic.dassistance.ble.res.disconnected");
				}
			} 
			else if ("com.hyic.dassistance.ble.req.connectdevice".equals(action)) {
				// With no manager, a connection starts at once. With one, a new check is queued
				// unless a firmware upgrade is running, because that check would lead to startScan
				// releasing the manager mid-upgrade.
				if (bleManager == null) {
					connectToBle();
				} else {
					if (!bleManager.isUpgrading()) scheduleRestCheck();
				}
			} 
			else if ("com.hyic.dassistance.ble.req.disconnectdevice".equals(action)) {
				resetManager(true);
			} 
			else if ("com.hyic.dassistance.ble.req.reconnect".equals(action)) {
				// An explicit request and the disconnected notice both go through reconnectBle,
				// which waits one second before checking again.
				reconnectBle();
			} 
			else if ("com.hyic.dassistance.ble.noti.disconnected".equals(action)) {
				reconnectBle();
			} 
			else if ("com.hyic.dassistance.ble.req.pause".equals(action)) {
				if (bleManager != null)
					bleManager.pauseNotification();
			} 
			else if ("com.hyic.dassistance.ble.req.resume".equals(action)) {
				if (bleManager != null)
					bleManager.resumeNotification();
			} 
			else if ("com.hyic.dassistance.ble.req.write".equals(action)) {
				log(0, "ACTION_REQ_BLE_WRITE action called");
				
				String sType = intent.getStringExtra("ble.req.write.byte.type");
				// A write is dropped with an error log unless a type is given and the manager
				// exists and is connected. Type matching ignores case.
				if (sType == null) {
					log(1, "intent.write.type is null");
				} else if (bleManager == null) {
					log(1, "manager is null");
				} else if (!bleManager.isConnected()) {
					log(1, "manager is not connected");
				} else {
					// buildVehicleInfoBytes returns null when no car record is stored, and that
					// value is passed to sendVehicleInfo as it is.
					if ("ble.req.write.byte.type.vehicleinfo".equalsIgnoreCase(sType)) {
						// 차량정보 데이터 전송
						bleManager.sendVehicleInfo(buildVehicleInfoBytes());
					} else if ("ble.req.write.byte.type.debug.on".equalsIgnoreCase(sType)) {
						bleManager.startDebugSamples();
					} else if ("ble.req.write.byte.type.debug.off".equalsIgnoreCase(sType)) {
						bleManager.stopDebugSamples();
					} else {
						// Any other type only logs the payload length; nothing is sent to the
						// device.
						byte[] byteData = intent.getByteArrayExtra("ble.req.write.byte.value");
						log(0, "data type is " + sType);
						log(0, "data length is " + byteData.length);
					}
				}
			} 
			else if ("com.hyic.dassistance.ble.req.update".equals(action)) {
				String strFileName = intent.getStringExtra("ble.req.update.filename");
				log(0, "ACTION_REQ_BLE_UPDATE action called > file:" + strFileName);
				
				// Upgrade requests are ignored when there is no manager. A second request while
				// one is running only shows a toast.
				if(bleManager != null) {
					if(!bleManager.isUpgrading()) {
						bleManager.upgradeFirmware(strFileName);
					}
					else {
						// 업그레이드 진행중
						showToast(R.string.firware_already_running);
					}
				}
			} 
			else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// A missing extra reads as 0, which matches no case below.
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
				log(0, "BroadcastReceiver() : ACTION_STATE_CHANGED > state = " + state);
				
				switch (state) {
				// No action is needed here: a check queued at STATE_TURNING_ON polls again every
				// 30 seconds until isEnabled is true, then connects.
				case BluetoothAdapter.STATE_ON:
					break;
				case BluetoothAdapter.STATE_TURNING_ON:
					log(0, "BluetoothAdapter.ACTION_STATE_CHANGED() -> STATE_TURNING_ON");
					scheduleRestCheck();
					break;
				// Turning off drops the manager without queuing a check. The next STATE_TURNING_ON
				// queues one.
				case BluetoothAdapter.STATE_TURNING_OFF:
					log(0, "BluetoothAdapter.ACTION_STATE_CHANGED() -> STATE_TURNING_OFF");
					resetManager(false);
					break;
				default:
					break;
				}
			}
			else if("com.hyic.dassistance.ble.req.service.stop".equals(action)) {
				// Stopping is refused during an upgrade, since onDestroy would release the
				// manager.
				if(bleManager != null && bleManager.isUpgrading()) {
					log(0, "Can not stop service during firmware upgrade.");
				}
				else BTService.this.stopSelf();
			}
		}
	};
	
	/********************************************************************************
	 * handler for background bluetooth status check
	 ********************************************************************************/
	private Handler restCheckHandler = new Handler() {

		// The Handler is built with no looper, so it runs on the thread that constructed the
		// service. With auto connect on and BLE supported, it connects once the default adapter is
		// enabled; otherwise it posts itself again after 30,000 ms. When either flag is false, the
		// chain ends and nothing is posted again.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case BG_BT_CHECK:
				log(0, " background bt check -> bAutoConnectFeature="
						+ autoConnectEnabled);
				if (autoConnectEnabled && bleSupported) {
					if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
						log(0, " >> BT ENABLE");
						connectToBle();
					} else {
						log(0, " >> BT DISABLE");
						sendMessageDelayed(obtainMessage(BG_BT_CHECK),
								30 * 1000L);
					}
				}
				break;
			default:
				break;
			}
		}
	};
	
	//****************************************************
	// shows notification during firmware upgrade
	//****************************************************
	public void showUpgradeNotification() {

		// Must run before updateUpgradeProgress, which reuses the manager and builder stored here.
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Intent intent = new Intent(getApplicationContext(), LiveAdasActivity.class);

		// Clear-top plus single-top brings an existing LiveAdasActivity forward instead of
		// stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);

		TaskStackBuilder builder = TaskStackBuilder
				.create(getApplicationContext());
		builder.addParentStack(LiveAdasActivity.class);
		builder.addNextIntent(intent);

		notificationBuilder = new Notification.Builder(getApplicationContext());
		// The bar starts indeterminate. Ongoing with auto-cancel off means only
		// endUpgradeNotification removes it.
		notificationBuilder
				.setContentTitle("ADAS AONE")
				.setTicker("Firmware Upgrade START!!")
				.setContentText("Firmware Upgrade in progress")
				.setWhen(System.currentTimeMillis())
				.setProgress(100, 0, true)
				.setOngoing(true)
				.setContentIntent(
						PendingIntent.getActivity(getApplicationContext(), 0,
								intent, PendingIntent.FLAG_UPDATE_CURRENT))
				.setSmallIcon(R.drawable.ic_noti_obd).setAutoCancel(false);

		notificationManager.notify(notificationId, notificationBuilder.build());
		
		// Broadcast upgrade start
		Intent intentStart = new Intent("com.landazo.dassistance.action.fw.upgrade.start");
		// Registered-only delivery reaches receivers registered at runtime, not those declared in
		// the manifest.
		intentStart.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
		sendBroadcast(intentStart);
	}

	//***********************************************************
	// shows toast with specific resource text
	//***********************************************************
	public void showToast(int resId) {
		// Posting to uiHandler shows the toast on that handler's thread, whichever thread calls
		// this.
		uiHandler.post(new ToastRunnable(resId));
	}

	public void showToast(String strMsg) {
		uiHandler.post(new ToastRunnable(strMsg));
	}

	/**
	 * A resource text is resolved when the runnable is built, on the caller's thread. Null text
	 * shows nothing.
	 */
	private class ToastRunnable implements Runnable {

		String mText = null;

		public ToastRunnable(String strMsg) {
			mText = strMsg;
		}

		public ToastRunnable(int resId) {
			mText = getString(resId);
		}

		@Override
		public void run() {
			if (mText != null)
				Toast.makeText(getApplicationContext(), mText,
						Toast.LENGTH_SHORT).show();
		}
	}

	//****************************************************
	// updates upgrade progress notification
	//****************************************************
	public void updateUpgradeProgress(int maxProgress, int currentProgress) {
		// Switches the bar to determinate. The broadcast percent uses integer division, so 37 of
		// 120 gives 3700/120 = 30.
		notificationBuilder.setProgress(maxProgress, currentProgress, false);
		notificationManager.notify(notificationId,notificationBuilder.build());
		
		// Broadcast upgrade progress
		Intent intentProgress = new Intent("com.landazo.dassistance.action.fw.upgrade.progress");
		intentProgress.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
		intentProgress.putExtra("com.landazo.dassistance.extra.progress", (currentProgress*100/maxProgress));
		
		sendBroadcast(intentProgress);
	}

	//***************************************************
	// cancels progress notification
	//***************************************************
	public void endUpgradeNotification() {
		// The null checks let this run even when no notification was shown. The end broadcast is
		// sent in every case.
		if (notificationManager != null) {
			notificationManager.cancel(notificationId);
			notificationManager = null;
		}

		if (notificationBuilder != null) {
			notificationBuilder = null;
		}
		
		// Broadcast upgrade end
		Intent intent = new Intent("com.landazo.dassistance.action.fw.upgrade.end");
		intent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
		sendBroadcast(intent);
	}
	
	/********************************************************************************
	 * Custom Methods
	 ********************************************************************************/
	private void setAdasMode(int iMode) {
		// Pushes the mode to a live manager at once, and stores it so the next manager built by
		// startScan starts with it.
		if(bleManager != null) {
			bleManager.state = iMode;
		}
		
		adasMode = iMode;
		
		switch(iMode) {
		default:
			break;
		}
	}
	
	private void registerActionReceiver() {
		// An action missing from this filter is never delivered to commandReceiver, even if
		// onReceive handles it.
		log(0, "registBR() called");
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction("com.hyic.dassistance.ble.req.connectcheck");
		filter.addAction("com.hyic.dassistance.ble.req.connectdevice");
		filter.addAction("com.hyic.dassistance.ble.req.disconnectdevice");
		filter.addAction("com.hyic.dassistance.ble.req.reconnect");
		filter.addAction("com.hyic.dassistance.ble.req.pause");
		filter.addAction("com.hyic.dassistance.ble.req.resume");
		filter.addAction("com.hyic.dassistance.ble.req.write");
		filter.addAction("com.hyic.dassistance.ble.req.update");
		filter.addAction("com.hyic.dassistance.ble.noti.disconnected");
		filter.addAction("com.hyic.aeb.action.adas.mode.change");
		filter.addAction("com.hyic.dassistance.ble.req.service.stop");

		// Only this app's broadcasts (and the system's state changes) may command the service.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(commandReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else registerReceiver(commandReceiver, filter);
	}
	
	//
	// Connect To BLE
	////////////////////////////////////////////////////////////////////////////////
	private void connectToBle() {
		// The adapter is fetched on first use. Without the BLE feature, bleSupported turns false
		// and a notsupport broadcast goes out. With a matching bonded device, a scan starts.
		// Otherwise RebondActivity opens with cause 1100, which never schedules a reconnect.
		log(0, "connnectToBle()");
		
		if(bluetoothAdapter == null) {
			initBluetoothAdapter();
		}
		
		if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			showToast("BLE Not Supported");
			bleSupported = false; 
			broadcastAction("com.hyic.dassistance.ble.res.notsupport");
		}
		else {
			BluetoothDevice device = findBondedDevice();
			if(device != null) {
				log(0, "checkBondedDevice() return not null");
				broadcastAction("com.hyic.dassistance.ble.res.starting"); // 연결 시작
				
				startScan(); // Scan
			}
			else {
				log(1, "checkBondedDevice() return null");
				startRebondActivity(1100);
			}
		}
	}
	
	
	private void initBluetoothAdapter() {
		BluetoothManager btMgr = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = btMgr.getAdapter();
	}
	
	
	
	/**
	 * Returns the first bonded device, in the set's iteration order, whose trimmed name matches
	 * deviceNames ignoring case. Returns null when the adapter is off or nothing matches. The
	 * enabled state comes from the default adapter but the bonded set comes from bluetoothAdapter,
	 * so that field must already be set.
	 */
	private BluetoothDevice findBondedDevice() {
		
		BluetoothDevice resDevice = null;
		
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		
		if(adapter.isEnabled()) {
			
			Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
			
			for (BluetoothDevice dev : pairedDevices) {
				String name = dev.getName();
				
				if (BleUtil.indexOfDeviceName(name) >= 0) {
					resDevice = dev;
					break;
				}
			}
		}
		
		return resDevice;
		
	}
	
	private void startScan() {
		log(0, "startScanLE()");
		// Cancels queued checks so the polling chain does not start a second connection, then
		// releases any old manager.
		cancelRestCheck();
		
		if(bleManager != null) {
			bleManager.release();
			bleManager = null;
		}
		
		uiHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// Runs 1000 ms later on uiHandler's thread. The new manager takes the current
				// adasMode before scanning starts.
				bleManager = new BTManager(BTService.this, bluetoothAdapter);
				bleManager.state = adasMode;
				
				bleManager.scanLeDevice(true);
			}
		}, 1000);
	}
	
	private void reconnectBle() {
		log(0, "reConnectBle() called");
		
		// Drops the manager without queuing a check, then queues one after 1000 ms, so the new
		// attempt starts only after the release.
		resetManager(false);
		
		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				scheduleRestCheck();
			}
		}, 1000);
	
	}
	
	//
	// Schedule BT Reset Check
	////////////////////////////////////////////////////////////////////////////////
	private void scheduleRestCheck() {
		// The message is sent with no delay, so the check runs on the handler's next turn. A call
		// made while a delayed check is pending adds a second message instead of replacing it.
		log(0, "startRestCheckHandler() called");

		// Auto Connect Feature ==========================
		if (autoConnectEnabled) {
			log(0, "OPTION -> AUTO CONNECTING MODE ON");
			
			Message msg = Message.obtain(restCheckHandler, BG_BT_CHECK);
			
			restCheckHandler.sendMessage(msg);
			
		} else {
			log(0, "OPTION -> AUTO CONNECT = OFF");
		}
	}
	
	//
	// Cancel BT Reset Check
	////////////////////////////////////////////////////////////////////////////////
	private void cancelRestCheck() {
		log(0, "stopRestCheckHandler() called");
		// Removes every queued check, including the 30-second repeats.
		restCheckHandler.removeMessages(BG_BT_CHECK);
	}
	
	
	//
	// Vehicle Info SEND
	////////////////////////////////////////////////////////////////////////////////
	// 7 Bytes => 3Bytes + 4Bytes
	///
	private byte[] buildVehicleInfoBytes() {
		// Bytes 0 to 2 come from record fields 7, 6 and 9, in that order. The bytes of field 8
		// follow from index 3, so they must fit in the 4 remaining bytes. A non-empty record list
		// must have at least 10 entries. The database manager is initialised on every call before
		// reading. Returns null when there is no record.
		log(0, "getByteArrVehicleInfo() called");
		
		byte[] byteNumbers = new byte[3];
		byte[] rawVehicleInfo = new byte[7];
		
		ArrayList<String> carInfoArray;
		
		// Database
		DatabaseManager.initializeInstance(new DatabaseHelper(getApplicationContext()));
		carInfoArray = DatabaseManager.getInstance().getAllCarInformation();
		
		// 차량정보 전송
		log(0, " > carInfoArray.size() = " + carInfoArray.size());
		if(carInfoArray.size() > 0) {
			log(0, " > vehicleInfo not null");
			
			byteNumbers[0] = ByteUtils.toByte(carInfoArray.get(7));
			byteNumbers[1] = ByteUtils.parseTwoDigitByte(carInfoArray.get(6));
			byteNumbers[2] = ByteUtils.toByteValue(carInfoArray.get(9));
			
			byte[] byteDate = ByteUtils.toBigEndianBytes(carInfoArray.get(8));
			
			System.arraycopy(byteNumbers, 0, rawVehicleInfo, 0, byteNumbers.length);
			System.arraycopy(byteDate, 0, rawVehicleInfo, byteNumbers.length, byteDate.length);
			
			log(0, " > return data = " + CommonUtils.bytesToHex(rawVehicleInfo));
		}
		else rawVehicleInfo = null;
		
		return rawVehicleInfo;
	}
	
	/********************************************************************************
	 * 											    Overridden Methods
	 ********************************************************************************/
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound; commands arrive as
		// broadcasts.
		log(0, "onBind()");
		
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		log(0, "onCreate()");
		
		// Registered once per instance, which matches the single unregister in onDestroy.
		registerActionReceiver();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		log(0, "onDestroy()");
		// Queued checks and posted runnables are cancelled before the release, so no delayed scan
		// can create a new manager afterwards.
		cancelRestCheck();
		if (uiHandler != null) uiHandler.removeCallbacksAndMessages(null);
		resetManager(false);
		
		unregisterReceiver(commandReceiver);
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		log(0, "onStartCommand() > flag=" + flags + ", startId=" + startId);
		
		// Runs on every start request. The handler is created only once, but adasMode is reset to
		// 301 and a check is queued each time. START_STICKY asks the system to restart the service
		// after it is killed.
		if(uiHandler == null) uiHandler = new Handler();
		
		adasMode = 301;
		
		scheduleRestCheck();
		
		return Service.START_STICKY;
	}
	
	/********************************************************************************
	 * custom Methods
	 ********************************************************************************/
	
	//
	// Broadcast Data Intent
	////////////////////////////////////////////////////////////////////////////////
	public void broadcastAction(final String iAction) {

		// Sent without the registered-only flag, unlike the upgrade broadcasts.
		Intent intent = new Intent(iAction);

		sendBroadcast(intent);
	}

	public void startRebondActivity(int iCause) {
		
		// Checks bonding again before acting. With no match, RebondActivity opens in a new task,
		// which a service context requires. With a match, only cause 1000 schedules reconnectBle
		// after 500 ms; other causes do nothing.
		BluetoothDevice device = findBondedDevice();
		
		if(device == null) {
			Intent intent = new Intent(BTService.this, RebondActivity.class);
			intent.putExtra("ble.need.bond.cuase", iCause);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
		else {
			if(1000 == iCause) {
				uiHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						reconnectBle();
					}
				}, 500);
			}
		}
	}
}
