/*
 * Decodes one 40-byte vehicle data packet into readings. setData turns each of the first 40 bytes
 * into an unsigned int in values, and each getter reads fixed positions from that array through
 * getValueAt, joining multi-byte fields low byte first. The fuel methods combine the speed and maf
 * readings with per-fuel-type constants, the format methods round those results for display, and
 * getEncodedData and getHexDump render the raw bytes.
 */
package com.landazo.dassistance.obd;

import java.io.Serializable;

public class ObdPacket implements Serializable {
    private static final long serialVersionUID = 33;

    /**
     * For input of 40 or more bytes this is the caller's array itself, so later writes to that
     * array change getEncodedData and getHexDump output but not values.
     */
    public byte[] data;
    public int[] values;

    public ObdPacket(byte[] data) {
        setData(data);
    }

    private int toUnsigned(byte b) {
        return b & 0xFF;
    }

    public int getFlags() {
        return getValueAt(1);
    }

    public int getValueAt(int index) {
        return values.length > index ? values[index] : -1;
    }

    /**
     * Only input of at least 40 bytes fills values, and only its first 40 bytes are decoded.
     * Shorter input is just copied into data, and values is left empty, so every getter gives -1.
     */
    public void setData(byte[] data) {
        if (data.length < 40) {
            this.data = null;
            this.values = new int[0];
            this.data = new byte[data.length];
            System.arraycopy(data, 0, this.data, 0, data.length);
        } else {
            this.data = new byte[40];
            this.values = new int[40];
            this.data = data;

            for (int i = 0; i < 40; ++i) {
                values[i] = toUnsigned(data[i]);
            }
        }
    }

    public int getAccelerator() {
        return getValueAt(3);
    }

    public String formatFuelEconomy(int fuel_type) {
        float economy = calcFuelEconomy(fuel_type);
        // Rounds only positive results, so the zero from a missing reading prints as "0.0".
        if (economy > 0.0f) economy = Math.round(economy * 10) / 10.f;
        return String.valueOf(economy);
    }

    /**
     * fuel_type 2 and 3 select their own constants, and every other value uses 14.7 and 0.74. For
     * the default with speed 20 and maf 100: 14.7 * 0.74 * 1000 * 20 / 360000 ≈ 0.604, which
     * formatFuelEconomy shows as "0.6". A maf or speed of 0 gives 0.
     */
    public float calcFuelEconomy(int fuel_type) {
        float economy = 0.0f;
        int maf = this.getMaf();
        int speed = this.getSpeed();

        float at, ae;
        switch (fuel_type) {
            case 2:
                at = 25;
                ae = 0.85f;
                break;
            case 3:
                at = 15.67f;
                ae = 0.58f;
                break;
            default:
                at = 14.7f;
                ae = 0.74f;
                break;
        }

        if (maf > 0 && speed > 0) {
            economy = at * ae * 1000f * speed / (maf * 3600);
        }

        return economy;
    }

    public int getBrake() {
        return getValueAt(4);
    }

    public String getGearPosition() {
        return String.valueOf((char) getValueAt(5));
    }

    public String formatFuelConsumption(int fuel_type) {
        float consumption = calcFuelConsumption(fuel_type);

        if (consumption > 0.f) {
            // Positive results are multiplied by 1000 and kept to two decimals; a zero result is
            // returned unscaled as "0.0".
            consumption = Math.round((consumption * 1000) * 100) / 100.f;
        }

        return String.valueOf(consumption);
    }

    public float calcFuelConsumption(int fuel_type) {
        float consumption = 0.0f;
        int maf = this.getMaf();

        float at, ae;
        switch (fuel_type) {
            case 2:
                at = 25.0f;
                ae = 0.85f;
                break;
            case 3:
                at = 15.67f;
                ae = 0.58f;
                break;
            default:
                at = 14.7f;
                ae = 0.74f;
                break;
        }

        if (maf > 0) {
            // For the default type with maf 1000: 0.1 * 1000 / 10878 ≈ 0.00919, which
            // formatFuelConsumption scales by 1000 and rounds to "9.19".
            consumption = 0.1f * maf / (ae * at * 1000);
        }
        return consumption;
    }

    public String getGearLevel() {
        return String.valueOf((char) getValueAt(6));
    }

    public int getSteeringRotation() {
        // Bytes 7 and 8 form a 16-bit value; the hex round trip and the short cast make it signed,
        // so bytes 0xFF, 0xFF give -1 and bytes 0x10, 0x00 give 16.
        String tmpMile = String.format("%X", getValueAt(7) + (getValueAt(8) << 8));

        return (short) Integer.parseInt(tmpMile, 16);
    }

    public int getLightDirection() {
        return getValueAt(9);
    }

    public int getSpeed() {
        return getValueAt(10);
    }

    public long getMileage() {
        // Byte 21 is widened to long before the shift, so 0x80 or more stays a positive time.
        return getValueAt(18) + (getValueAt(19) << 8) + (getValueAt(20) << 16) + ((long) getValueAt(21) << 24);
    }

    public int getEventCount() {
        return getValueAt(22) + (getValueAt(23) << 8);
    }

    public float getBatteryVoltage() {
        // Bytes 0x30 and 0x2F make 0x2F30, which is 12080 and is returned as 12.08.
        return (getValueAt(24) + (getValueAt(25) << 8)) / 1000.0f;
    }

    public int getStartStopFlag() {
        return getValueAt(26);
    }

    public int getRunningTime() {
        return getValueAt(27) + (getValueAt(28) << 8);
    }

    public int getIdleTime() {
        return getValueAt(29) + (getValueAt(30) << 8);
    }

    public int getFirmwareVersion() {
        return getValueAt(38);
    }

    // Builds a trouble code such as "P0123" from bytes 32 and 31.
    public String getDtcCode() {
        StringBuilder dtcCode = new StringBuilder();
        byte dtc1, dtc2, digit;

        dtc1 = (byte) getValueAt(32);
        dtc2 = (byte) getValueAt(31);

        // Two zero bytes mean no trouble code, so callers get null rather than an empty string.
        if (dtc1 == 0 && dtc2 == 0) return null;

        // The masks make the signed shift harmless: byte 0xC1 is negative as a byte but still
        // yields 3, which selects "U".
        byte letter = (byte) (dtc1 >> 6 & 0x3);

        switch (letter) {
            case 0:
                dtcCode.append("P");
                break;
            case 1:
                dtcCode.append("C");
                break;
            case 2:
                dtcCode.append("B");
                break;
            case 3:
                dtcCode.append("U");
                break;
        }

        // After the letter come bits 5 and 4 of byte 32 as a digit 0 to 3, its low nibble, then
        // both nibbles of byte 31 in hex; bytes 0x41 and 0x0A give "C010A".
        digit = (byte) (dtc1 >> 4 & 0x3);
        dtcCode.append(String.valueOf(digit));
        digit = (byte) (dtc1 & 0xF);
        dtcCode.append((String.format("%X", digit)));
        digit = (byte) (dtc2 >> 4 & 0xF);
        dtcCode.append((String.format("%X", digit)));
        digit = (byte) (dtc2 & 0xF);
        dtcCode.append((String.format("%X", digit)));

        return dtcCode.toString();
    }

    public int getMaf() {
        return getValueAt(33) + (getValueAt(34) << 8);
    }

    public String getEncodedData() {
        // Encodes the whole data array, which for long input is every byte the caller passed and
        // not only the 40 decoded ones.
        return new String(org.apache.commons.codec.binary.Base64.encodeBase64(this.data));
    }

    public String getHexDump() {
        StringBuilder sb = new StringBuilder();
        // Reads data[0] to data[39], so it needs a packet built from at least 40 bytes; a shorter
        // data array throws.
        for (int i = 0; i < 40; i++) {
            // Adding 0x100 forces three hex digits and substring(1) drops the leading 1, so 0x0A
            // becomes "0a".
            sb.append(Integer.toString((data[i] & 0xFF) + 0x100, 16).substring(1));
            // Puts bytes 0 to 19 on the first line and 20 to 39 on the second, with single spaces
            // between bytes and none after the last.
            if(i == 19)
                sb.append("\n");
            else if(i < 39)
                sb.append(" ");
        }
        return sb.toString();
    }

}
