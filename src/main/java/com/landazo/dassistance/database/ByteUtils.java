/*
 * Static helpers that parse decimal strings into a byte or a four-byte int encoding; only
 * toBigEndianBytes catches parse failures, returning four zero bytes instead.
 */
package com.landazo.dassistance.database;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 문자열을 바이트 값으로 변환하는 유틸리티
 */

public class ByteUtils {

    public static byte toByte(String data) {
        return Byte.valueOf(data);
    }

    // 세 번째 문자부터의 두 자리 숫자를 바이트로 변환, 아니면 0
    public static byte parseTwoDigitByte(String str) {

        if (str== null) return 0;
        // Example: "ab07" leaves "07", which parses to 7; "ab-1" leaves "-1", which parses to -1
        // and so returns 0.
        String newStr = str.substring(2);
        int result = 0;
        if (newStr.length() == 2) {
            result = Integer.parseInt(newStr);
            if (result > -1) {
                return (byte) result;
            }
        }
        return 0;
    }
    public static byte toByteValue(String data) {
        return Byte.valueOf(data);
    }

    public static byte[] toBigEndianBytes(String data) {

        ByteBuffer b=ByteBuffer.allocate(4);
        int x=0;
        try {
            x = Integer.parseInt(data);
        } catch (Exception e) {
            e.printStackTrace();
            return new byte[]{0, 0, 0, 0};
        }


        // ByteBuffer writes big-endian by default, so "258" yields {0, 0, 1, 2}.
        b.putInt(x);
        b.order(ByteOrder.BIG_ENDIAN);
        return b.array();
    }
}
