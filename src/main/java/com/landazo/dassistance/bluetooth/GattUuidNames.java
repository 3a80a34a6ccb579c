/*
 * Maps the four UUIDs of GattUuids to readable names in a static table built when the class loads.
 * lookupName returns the given fallback for any UUID not in it, including null.
 */
package com.landazo.dassistance.bluetooth;

import java.util.HashMap;
import java.util.UUID;

/**
 * Readable names of the GATT UUIDs in GattUuids, for logs.
 */
public class GattUuidNames {

	private static final HashMap<UUID, String> names = new HashMap<>();

	static {
		names.put(GattUuids.AONE_SERVICE, "AONE Service");
		names.put(GattUuids.AONE_NOTIFY, "AONE Notify");
		names.put(GattUuids.AONE_WRITE, "AONE Write");
		names.put(GattUuids.CLIENT_CONFIG, "Client Characteristic Configuration");
	}

	public static String lookupName(UUID iUuid, String iFallback) {
		String name = names.get(iUuid);
		return (name == null) ? iFallback : name;
	}
}
