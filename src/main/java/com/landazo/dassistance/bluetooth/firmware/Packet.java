/*
 * Holds one frame: its list position, raw bytes and recorded length.
 */
package com.landazo.dassistance.bluetooth.firmware;

public class Packet {
    public int index;
    public byte[] data;
    public int length;
}
