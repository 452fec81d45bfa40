package com.fensarex.cgmobile.utils;

/**
 * CRC-16/IBM (reflected polynomial 0xA001, initial value 0), the checksum that the codec-8 and
 * codec-12 frames carry in their last four bytes.
 */
public class CRC16 {

    public static int calculateCRC(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
            }
        }
        return crc;
    }
}
