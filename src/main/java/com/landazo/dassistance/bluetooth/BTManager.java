/*
 * Manages the BLE link to a bonded AONE dongle for BTService. It connects, discovers the service,
 * raises the MTU and enables notifications, then writes commands and relays notifications as
 * broadcasts. Every GATT callback is reposted to the main looper, and release stops further posts
 * as well as the connection. During a firmware upgrade, notifications are handled as replies: each
 * ACK advances upgradeStep and sends the next frame, then EOT, then hands control back to
 * BTService. connected becomes true only after the MTU step, and upgradeFirmware does nothing
 * before that.
 */
package com.landazo.dassistance.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.landazo.dassistance.bluetooth.firmware.FilePacketizer;
import com.landazo.dassistance.bluetooth.firmware.Packet;

import java.util.ArrayList;

public class BTManager {

	// ------------------------------------------------------------------------
	private static final String		TAG = "BTManager";
	private static final int		MTU_SIZE = 247; // a firmware frame is 132 bytes

	public int						state; // ADAS mode set by BTService (301 running, 300 stopped)

	/**
	 * Used as the Context for connectGatt, for broadcasts, and for the upgrade notification and
	 * rebond steps.
	 */
	private BTService				service;
	private BluetoothAdapter		bluetoothAdapter;

	// GATT callbacks arrive on a binder thread: all handling runs on the main looper
	private Handler					mainHandler;

	/**
	 * Set by scanLeDevice and cleared by release. write and the notification toggles act on it.
	 */
	private BluetoothGatt			gatt;
	/**
	 * Both are filled by onServicesFound and stay null if the service lacks them. Writes then
	 * return false and notification calls are skipped.
	 */
	private BluetoothGattCharacteristic notifyChar;
	private BluetoothGattCharacteristic writeChar;

	/**
	 * True only from onMtuReady until a disconnect or release.
	 */
	private boolean					connected;
	/**
	 * Never cleared once set, so a released manager ignores scanLeDevice and drops every later
	 * GATT callback.
	 */
	private boolean					released;

	// Firmware upgrade: frames of FilePacketizer, and the step the next ACK completes
	// (-1 the enter-bootloader command, 0..n-1 the frames, n the EOT)
	private boolean					upgrading;
	private ArrayList<Packet>		packets;
	private int						upgradeStep;


	public BTManager(BTService iService, BluetoothAdapter iAdapter) {
		service = iService;
		bluetoothAdapter = iAdapter;
		mainHandler = new Handler(Looper.getMainLooper());
	}

	private void log(String strMessage) {
		Log.i(TAG, strMessage);
	}

	//
	// Find the bonded AONE device and connect to it
	////////////////////////////////////////////////////////////////////////////////
	public void scanLeDevice(boolean enable) {
		log("scanLeDevice(" + enable + ")");
		// Only enable=true does anything. The device comes from the bonded list, so there is no
		// running scan to stop.
		if (!enable || released) return;

		BluetoothDevice device = null;
		// Takes the first bonded device whose name gets a non-negative index from
		// BleUtil.indexOfDeviceName, in the order the adapter returns them.
		for (BluetoothDevice dev : bluetoothAdapter.getBondedDevices()) {
			if (BleUtil.indexOfDeviceName(dev.getName()) >= 0) {
				device = dev;
				break;
			}
		}

		if (device == null) {
			log("scanLeDevice() > no bonded device");
			return;
		}

		// autoConnect false requests a direct connection. The outcome arrives in
		// gattCallback.onConnectionStateChange.
		gatt = device.connectGatt(service, false, gattCallback);
	}

	public boolean isConnected() {
		return connected;
	}

	public boolean isUpgrading() {
		return upgrading;
	}

	//
	// Close the connection; no callback is handled after this
	////////////////////////////////////////////////////////////////////////////////
	public void release() {
		log("release()");
		// released is set before pending posts are removed, so a callback that arrives in between
		// is not queued by runOnMain.
		released = true;
		mainHandler.removeCallbacksAndMessages(null);
		// Ends any running upgrade so that BTService removes its upgrade notification.
		stopUpgrade();

		if (gatt != null) {
			gatt.close();
			gatt = null;
		}
		connected = false;
	}

	public void pauseNotification() {
		if (notifyChar != null) BleUtil.enableNotification(bluetoothAdapter, gatt, notifyChar, false);
	}

	public void resumeNotification() {
		if (notifyChar != null) BleUtil.enableNotification(bluetoothAdapter, gatt, notifyChar, true);
	}

	//
	// Commands
	////////////////////////////////////////////////////////////////////////////////
	public void sendVehicleInfo(byte[] iInfo) {
		if (iInfo == null) return;

		// A 7-byte info array becomes an 8-byte frame with CMD_VEHICLE_INFO at index 0 and the
		// info at indexes 1 to 7.
		byte[] data = new byte[iInfo.length + 1];
		data[0] = GattUuids.CMD_VEHICLE_INFO;
		System.arraycopy(iInfo, 0, data, 1, iInfo.length);
		write(data);
	}

	// debug samples on (ble.req.write.byte.type.debug.on)
	public void startDebugSamples() {
		write(new byte[] { GattUuids.CMD_DEBUG_ON });
	}

	// debug samples off (ble.req.write.byte.type.debug.off)
	public void stopDebugSamples() {
		write(new byte[] { GattUuids.CMD_DEBUG_OFF });
	}

	private boolean write(byte[] iData) {
		// Returns false before discovery has found the write characteristic, and after release.
		if (gatt == null || writeChar == null) return false;

		writeChar.setValue(iData);
		// writeCharacteristic reports only whether the write was started, not whether the dongle
		// received it.
		boolean result = gatt.writeCharacteristic(writeChar);
		log("write(" + iData.length + " bytes) return > " + result);
		return result;
	}

	//
	// Firmware upgrade: each frame goes after the dongle has acknowledged the one before
	////////////////////////////////////////////////////////////////////////////////
	public void upgradeFirmware(String iPath) {
		log("upgradeFirmware() > " + iPath);
		if (iPath == null || !connected) return;

		// An empty frame list leaves upgrading false, so nothing is written and notifications keep
		// being broadcast.
		packets = new FilePacketizer(iPath).buildPackets();
		if (packets.isEmpty()) return;

		upgrading = true;
		// Starts at -1 so that the ACK to the bootloader command advances to frame 0.
		upgradeStep = -1;
		service.showUpgradeNotification();

		write(new byte[] { GattUuids.CMD_ENTER_BOOTLOADER });
	}

	/**
	 * With 3 frames: the first ACK sends frame 0, the next two send frames 1 and 2, the fourth ACK
	 * sends EOT at step 3, and the fifth ACK reaches step 4 and finishes the upgrade.
	 */
	private void onUpgradeReply(byte[] iData) {
		// A non-ACK reply is logged and dropped. The step does not advance and nothing is resent.
		if (iData == null || iData.length == 0 || iData[0] != GattUuids.ACK) {
			log("onUpgradeReply() > not an ACK");
			return;
		}

		upgradeStep++;
		if (upgradeStep < packets.size()) {
			service.updateUpgradeProgress(packets.size(), upgradeStep);
			write(packets.get(upgradeStep).data);
		}
		else if (upgradeStep == packets.size()) {
			service.updateUpgradeProgress(packets.size(), upgradeStep);
			write(new byte[] { GattUuids.EOT });
		}
		else {
			log("onUpgradeReply() > upgrade done");
			stopUpgrade();
			service.startRebondActivity(1000);
		}
	}

	private void stopUpgrade() {
		if (upgrading) {
			upgrading = false;
			packets = null;
			service.endUpgradeNotification();
		}
	}

	//
	// GATT events, handled on the main looper
	////////////////////////////////////////////////////////////////////////////////
	private void onConnectionChanged(BluetoothGatt iGatt, int newState) {
		// connected stays false here and is set only after the MTU exchange.
		if (newState == BluetoothProfile.STATE_CONNECTED) {
			log("connected > discoverServices()");
			iGatt.discoverServices();
		}
		else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			log("disconnected");
			// A link lost during an upgrade ends it. A new upgradeFirmware call is needed to start
			// over.
			connected = false;
			stopUpgrade();
			service.broadcastAction("com.hyic.dassistance.ble.noti.disconnected");
		}
	}

	private void onServicesFound(BluetoothGatt iGatt) {
		BluetoothGattService gattService = iGatt.getService(GattUuids.AONE_SERVICE);
		if (gattService == null) {
			log("onServicesDiscovered() > no AONE service");
			return;
		}

		notifyChar = gattService.getCharacteristic(GattUuids.AONE_NOTIFY);
		writeChar = gattService.getCharacteristic(GattUuids.AONE_WRITE);

		// The next step, onMtuReady, runs when onMtuChanged reports back.
		BleUtil.requestMtuWithRetry(iGatt, MTU_SIZE);
	}

	private void onMtuReady(BluetoothGatt iGatt) {
		// Runs whatever MTU was granted, because onMtuChanged passes on every result regardless of
		// status.
		if (notifyChar != null) BleUtil.enableNotification(bluetoothAdapter, iGatt, notifyChar, true);

		connected = true;
		service.broadcastAction("com.hyic.dassistance.ble.noti.connected");
	}

	private void onNotification(byte[] iData) {
		// While upgrading, every notification is taken as an upgrade reply and none are broadcast.
		if (upgrading) {
			onUpgradeReply(iData);
			return;
		}

		Intent intent = new Intent("btservice.noti.sample");
		intent.putExtra("btservice.noti.sample.object", iData);
		service.sendBroadcast(intent);
	}

	private void runOnMain(Runnable r) {
		// Posts are dropped once released is set, which together with release's removal of queued
		// posts keeps handlers from running afterwards.
		if (!released) mainHandler.post(r);
	}

	private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(final BluetoothGatt g, int status, final int newState) {
			log("onConnectionStateChange() > status=" + status + ", newState=" + newState);
			runOnMain(new Runnable() {
				@Override
				public void run() {
					onConnectionChanged(g, newState);
				}
			});
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt g, int status) {
			log("onServicesDiscovered() > status=" + status);
			// A failed discovery is only logged. The link stays up with both characteristics null.
			if (status != BluetoothGatt.GATT_SUCCESS) return;

			runOnMain(new Runnable() {
				@Override
				public void run() {
					onServicesFound(g);
				}
			});
		}

		@Override
		public void onMtuChanged(final BluetoothGatt g, int mtu, int status) {
			log("onMtuChanged() > mtu=" + mtu + ", status=" + status);
			runOnMain(new Runnable() {
				@Override
				public void run() {
					onMtuReady(g);
				}
			});
		}

		// Android 13 and later
		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, final byte[] value) {
			runOnMain(new Runnable() {
				@Override
				public void run() {
					onNotification(value);
				}
			});
		}

		// Android 12 and earlier
		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
			// The value is read here at callback time rather than inside the posted runnable.
			final byte[] value = c.getValue();
			runOnMain(new Runnable() {
				@Override
				public void run() {
					onNotification(value);
				}
			});
		}
	};
}
