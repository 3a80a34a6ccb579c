/*
 * Collects the UUIDs that BTManager looks up and the single command and control bytes it writes or
 * expects as the first byte of a reply.
 */
package com.landazo.dassistance.bluetooth;

import java.util.UUID;

/**
 * GATT layout and command bytes of the AONE dongle, kept in this one place.
 */
public class GattUuids {

	// Dongle service: one characteristic the dongle notifies on, one the app writes to
	public static final UUID AONE_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	/**
	 * onServicesFound fetches both of these from AONE_SERVICE. BTManager enables notifications on
	 * the first and sends every command through the second.
	 */
	public static final UUID AONE_NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	public static final UUID AONE_WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");

	// Client Characteristic Configuration descriptor (0x2902)
	public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	// Commands written to AONE_WRITE
	public static final byte CMD_VEHICLE_INFO = 0x10;		// followed by the 7 vehicle info bytes
	public static final byte CMD_DEBUG_ON = 0x20;			// start streaming 17-byte samples
	public static final byte CMD_DEBUG_OFF = 0x21;			// stop streaming 17-byte samples
	public static final byte CMD_ENTER_BOOTLOADER = 0x30;	// get ready for firmware frames

	// Firmware transfer control bytes
	public static final byte ACK = 0x06;
	/**
	 * During an upgrade, every step waits for an ACK as the first reply byte. EOT is written once
	 * after the last frame is acknowledged, and the ACK to it ends the upgrade.
	 */
	public static final byte EOT = 0x04;
}
