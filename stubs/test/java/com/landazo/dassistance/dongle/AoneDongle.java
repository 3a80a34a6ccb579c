// Stand-in for the AONE Bluetooth LE OBD dongle (a device), over Robolectric's Bluetooth shadows.
package com.landazo.dassistance.dongle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.landazo.dassistance.bluetooth.GattUuids;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Bonded under the name AONE; answers connect and service discovery with the AONE service
 * (GattUuids), sends 40-byte status frames built from its public fields, sends 17-byte samples
 * while debug is on, keeps every write and acknowledges the firmware transfer.
 * The caller idles the main looper after each step, as the app's callbacks run there.
 */
public class AoneDongle {
    public static final String ADDRESS = "00:11:22:AA:BB:CC";

    // What the car reports, in the units of the 40-byte frame (ObdPacket)
    public int speed;                   // km/h
    public int turnSignal;              // 0 off, 1 left, 2 right, 3 both
    public int brake;
    public int accelerator;
    public int steering;                // degrees, signed
    public String troubleCode;          // e.g. "P0300", null for none
    public int batteryMillivolts = 12600;
    public boolean engineOn = true;
    public int firmwareVersion = 8;
    public int eventCount = 1200;
    public int mileage;
    public int maf;

    public final List<byte[]> written = Collections.synchronizedList(new ArrayList<byte[]>());
    public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
    public boolean debug;
    public boolean upgraded;

    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private boolean notifying;
    private boolean bootloader;

    private AoneDongle(BluetoothDevice device) {
    }

    /** Pairs the dongle with the phone: it is then among the adapter's bonded devices. */
    public static AoneDongle pair(Context context) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("AONE");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        final AoneDongle dongle = new AoneDongle(device);
        shadowOf(device).setGattConnectionInterceptor(dongle::accept);
        return dongle;
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        notifying = false;
        BluetoothGattService service = new BluetoothGattService(GattUuids.AONE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(GattUuids.AONE_NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(GattUuids.CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(GattUuids.AONE_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(notify);
        service.addCharacteristic(write);
        shadowOf(gatt).addDiscoverableService(service);
        app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new Listener());
        shadowOf(gatt).notifyConnection(ADDRESS);
    }

    /** True once the app has connected and switched notifications on, until the app closes the link. */
    public boolean isLinked() {
        return gatt != null && notifying && !shadowOf(gatt).isClosed();
    }

    /** Drops the link, as when the car is switched off or out of range. */
    public void disconnect() {
        if (gatt == null) return;
        BluetoothGatt old = gatt;
        gatt = null;
        notifying = false;
        shadowOf(old).notifyDisconnection(ADDRESS);
    }

    /** Sends one status frame built from the fields above. */
    public void sendStatus() {
        byte[] f = new byte[40];
        f[1] = (byte) 0x91;
        f[3] = (byte) accelerator;
        f[4] = (byte) brake;
        f[5] = 'D';
        f[6] = ' ';
        put(f, 7, steering, 2);
        f[9] = (byte) turnSignal;
        f[10] = (byte) speed;
        put(f, 18, mileage, 4);
        put(f, 22, eventCount, 2);
        put(f, 24, batteryMillivolts, 2);
        f[26] = (byte) (engineOn ? 1 : 0);
        put(f, 31, dtc(troubleCode), 2);
        put(f, 33, maf, 2);
        f[38] = (byte) firmwareVersion;
        send(f);
    }

    /** Sends one 17-byte debug sample; the dongle streams them only while debug is on. */
    public boolean sendSample(int kind) {
        if (!debug) return false;
        byte[] s = new byte[17];
        s[0] = (byte) kind;
        s[1] = (byte) speed;
        s[2] = (byte) turnSignal;
        s[3] = (byte) brake;
        s[4] = (byte) accelerator;
        put(s, 5, steering, 2);
        send(s);
        return true;
    }

    private void send(byte[] value) {
        if (!isLinked()) return;
        notify.setValue(value);
        app.onCharacteristicChanged(gatt, notify, value);
    }

    private static void put(byte[] f, int at, int value, int length) {
        for (int i = 0; i < length; i++) {
            f[at + i] = (byte) (value >> (8 * i));
        }
    }

    // "P0300" -> the two DTC bytes as ObdPacket.getDtcCode reads them (high byte at 32)
    private static int dtc(String code) {
        if (code == null) return 0;
        int letter = "PCBU".indexOf(code.charAt(0));
        return (letter << 14) | (Character.digit(code.charAt(1), 4) << 12) | Integer.parseInt(code.substring(2), 16);
    }

    private void onWrite(byte[] data) {
        written.add(data.clone());
        if (bootloader) {
            if (data.length == 1 && data[0] == GattUuids.EOT) {
                bootloader = false;
                upgraded = true;
            } else if (data.length == 132 && (data[0] == 0x02)) {
                firmware.write(data, 2, 128);
            }
            send(new byte[]{GattUuids.ACK});
            return;
        }
        if (data.length == 0) return;
        switch (data[0]) {
            case GattUuids.CMD_DEBUG_ON: debug = true; break;
            case GattUuids.CMD_DEBUG_OFF: debug = false; break;
            case GattUuids.CMD_ENTER_BOOTLOADER:
                bootloader = true;
                firmware.reset();
                send(new byte[]{GattUuids.ACK});
                break;
            default: break;
        }
    }

    /** Sees what the app does on the link, then hands each event on to the app's own callback. */
    private class Listener extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            byte[] value = descriptor.getValue();
            notifying = value != null && value.length > 0 && value[0] != 0;
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicWrite(g, c, status);
            onWrite(c.getValue());
        }
    }
}
