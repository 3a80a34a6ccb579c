/*
 * Callback receiving the packet count reported by FilePacketizer.notifyPacketSent.
 */
package com.landazo.dassistance.bluetooth.firmware;

public interface PacketListener {
    void onPacketSent(int packetIndex);
}
