/*
 * Static helpers shared by the BLE code: device-name matching, MTU requests with retries, turning
 * characteristic notifications on or off, checking whether a service runs, and starting BTService.
 * The send*Request methods build ble.req.write broadcasts that BTService's receiver turns into
 * device writes. Each of these broadcasts carries only a type extra, and the service builds any
 * payload itself. All methods are static and share only the TAG and name constants.
 */
package com.landazo.dassistance.bluetooth;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.landazo.dassistance.utility.CommonUtils;

import java.util.List;

public class BleUtil {

	
	/********************************************************************************
	 * 											    Global Variables
	 ********************************************************************************/
	private static String TAG = "BLEUtil";
	
	/**
	 * Names accepted for bonded devices. indexOfDeviceName returns a position in this array.
	 */
	public static final String deviceNames[] = { 
		"AONE" 
	};
	
	//
	// Helper function to test if a device is in the list of devices by a name
	////////////////////////////////////////////////////////////////////////////////
	public static int indexOfDeviceName(String iName) {
		
		// Null names never match. Whitespace around a name and letter case are ignored, so " aone
		// " returns 0.
		for(int i = 0; i < deviceNames.length; i++) {
			if(iName != null && iName.trim().equalsIgnoreCase(deviceNames[i])) {
				return i;
			}
		}
		
		return -1;
	}
	
	//
	// Helper function to request an MTU, trying up to 5 times
	////////////////////////////////////////////////////////////////////////////////
	@TargetApi(21)
	public static void requestMtuWithRetry(BluetoothGatt iGatt, int iMtu) {
		
		// Retries right away, with no delay, only while requestMtu reports the request could not
		// be started, for at most 5 calls. The MTU that is agreed arrives later through the GATT
		// callback, not here.
		boolean result = false;
		int attempt = 5;
		
		while (!result && attempt > 0) {
			
			result = iGatt.requestMtu(iMtu);
			attempt--;
		}
	}
	
	//
	// Start BLE Service
	////////////////////////////////////////////////////////////////////////////////
	public static void startBleService(Context iContext) {
		logInfo("startBLEService() called");
		
		// Each call delivers onStartCommand again, which resets the mode and queues a check.
		Intent bleIntent = new Intent(iContext, BTService.class);
		iContext.startService(bleIntent);
	}
	
	//
	// Enable Or Disable Notification
	////////////////////////////////////////////////////////////////////////////////
	public static boolean enableNotification(BluetoothAdapter iAdapter, BluetoothGatt iGatt, BluetoothGattCharacteristic iChar, boolean iEnabled) {
		logInfo("setCharacteristicNotification() called");
		
		// Works in two steps. It writes the enable or disable value to the client config
		// descriptor so the remote device sends or stops notifications, then calls
		// setCharacteristicNotification so Android delivers them locally. The result reflects only
		// that local call. A characteristic without the descriptor still gets the local call.
		boolean result = false;
		
		String serviceUUID = iChar.getService().getUuid().toString();
		String serviceName = GattUuidNames.lookupName(iChar.getService().getUuid(), serviceUUID);
		
		String charUUID = iChar.getUuid().toString();
		String charName = GattUuidNames.lookupName(iChar.getUuid(), charUUID);
		
		String descName = GattUuidNames.lookupName(GattUuids.CLIENT_CONFIG, "00002902-0000-1000-8000-00805f9b34fb");
		
		// Returns false without touching the characteristic when the adapter or gatt is null.
		if(iAdapter == null || iGatt == null) {
			logInfo("setCharacteristicNotification() > adapter or gatt is null!!");
			return result;
		}
		
		// Client Characteristic Configuration descriptor (0x2902)
		BluetoothGattDescriptor clientConfigDesc = iChar.getDescriptor(GattUuids.CLIENT_CONFIG);
		
		if(null != clientConfigDesc) {
			if(iEnabled) {
				clientConfigDesc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				iGatt.writeDescriptor(clientConfigDesc);

				String data = "[ServiceName=" + serviceName + "|" + charName + "|" + descName + "] , [" + 
						CommonUtils.bytesToHex(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) + "]";
				logInfo("setCharacteristicNotification() > " + data);
			}
			else {
				clientConfigDesc.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
				iGatt.writeDescriptor(clientConfigDesc);

				String data = "[ServiceName=" + serviceName + "|" + charName + "|" + descName + "] , [" + 
						CommonUtils.bytesToHex(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE) + "]";
				logInfo("setCharacteristicNotification() > " + data);
			}
		}
		else logInfo("getDescriptor() is null!!");
		result = iGatt.setCharacteristicNotification(iChar, iEnabled);
		
		logInfo("setCharacteristicNotification(" + charName + ", " + iEnabled + ") return > " + result);
		
		return result;
	}
	
	//
	// Check A Service Of A Class Is Running
	////////////////////////////////////////////////////////////////////////////////
	public static boolean isServiceRunning(Context iContext, String iServiceName) {
		logInfo("getRunService() called");
		
		boolean serviceRunning = false;
		
		// Compares full class names, so the caller passes a value such as
		// BTService.class.getName(). On newer Android releases, getRunningServices lists only the
		// caller's own services.
		ActivityManager am = (ActivityManager)iContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
		
		for(ActivityManager.RunningServiceInfo service : services) {
			if(service.service.getClassName().equals(iServiceName)) {
				logInfo("getRunService() : find service -> " + iServiceName);
				
				serviceRunning = true;
				
				break;
			}
		}
		
		if(!serviceRunning) {
			logInfo("getRunService() : can not find service -> " + iServiceName);
		}
		
		return serviceRunning;
	}
	
	//
	// Vehicle Information Send Intent
	////////////////////////////////////////////////////////////////////////////////
	public static void sendVehicleInfoRequest(Context iContext) {
		// Registered-only delivery reaches the receiver that BTService registers at runtime. The
		// service reads the vehicle record itself, so no payload is attached.
		Intent intent = new Intent("com.hyic.dassistance.ble.req.write");
		intent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
		
		intent.putExtra("ble.req.write.byte.type", 
				"ble.req.write.byte.type.vehicleinfo");
		
		iContext.sendBroadcast(intent);
	}
	
	//
	// Log
	////////////////////////////////////////////////////////////////////////////////
	private static void logInfo(String strMsg) {
		Log.i(TAG, strMsg);
	}
	
	//
	//	Debug On Request
	////////////////////////////////////////////////////////////////////////////////
	public static void sendDebugOnRequest(Context iContext) {
		// BTService starts debug samples only if its manager exists and is connected; otherwise it
		// just logs an error.
		Intent intent = new Intent("com.hyic.dassistance.ble.req.write");
		intent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
		
		intent.putExtra("ble.req.write.byte.type", 
				"ble.req.write.byte.type.debug.on");
		
		iContext.sendBroadcast(intent);
	}
	
	//
	//	Debug Off Request
	////////////////////////////////////////////////////////////////////////////////
	public static void sendDebugOffRequest(Context iContext) {
		// Goes through the same checks as the debug-on request before the samples stop.
		Intent intent = new Intent("com.hyic.dassistance.ble.req.write");
		intent.setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
		
		intent.putExtra("ble.req.write.byte.type", 
				"ble.req.write.byte.type.debug.off");
		
		iContext.sendBroadcast(intent);
	}
}
