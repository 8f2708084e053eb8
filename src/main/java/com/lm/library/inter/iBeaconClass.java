package com.lm.library.inter;

import android.bluetooth.BluetoothDevice;

import java.util.Locale;

/**
 * Reads an iBeacon out of a raw advertisement. The payload is a run of AD structures
 * [length][type][data...]; the iBeacon is the manufacturer-specific one (type 0xFF, length 0x1A) of
 * company 0x004C with prefix 0x02 0x15, followed by the 16-byte proximity UUID, major and minor
 * (big-endian) and the measured power at 1 m (signed dBm).
 */
public class iBeaconClass {

    public static class iBeacon {
        public String proximityUuid;
        public int major;
        public int minor;
        public int txPower;
        public int rssi;
    }

    /**
     * Null when the record holds no iBeacon (or is cut short).
     */
    public static iBeacon fromScanData(BluetoothDevice device, int rssi, byte[] scanData) {
        if (scanData == null) {
            return null;
        }
        int i = 0;
        while (i < scanData.length) {
            int length = scanData[i] & 0xFF;
            // A zero length ends the significant part; a structure running past the end is not read.
            if (length == 0 || i + length >= scanData.length) {
                return null;
            }
            if (length == 0x1A && (scanData[i + 1] & 0xFF) == 0xFF
                    && (scanData[i + 2] & 0xFF) == 0x4C && scanData[i + 3] == 0x00
                    && scanData[i + 4] == 0x02 && scanData[i + 5] == 0x15) {
                iBeacon beacon = new iBeacon();
                beacon.proximityUuid = uuid(scanData, i + 6);
                beacon.major = ((scanData[i + 22] & 0xFF) << 8) | (scanData[i + 23] & 0xFF);
                beacon.minor = ((scanData[i + 24] & 0xFF) << 8) | (scanData[i + 25] & 0xFF);
                beacon.txPower = scanData[i + 26];
                beacon.rssi = rssi;
                return beacon;
            }
            i += length + 1;
        }
        return null;
    }

    /** 16 bytes as 8-4-4-4-12 lower-case hex. */
    private static String uuid(byte[] data, int start) {
        StringBuilder hex = new StringBuilder();
        for (int k = 0; k < 16; k++) {
            if (k == 4 || k == 6 || k == 8 || k == 10) {
                hex.append('-');
            }
            hex.append(String.format(Locale.US, "%02x", data[start + k] & 0xFF));
        }
        return hex.toString();
    }
}
