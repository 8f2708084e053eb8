package com.lm.library.bean;

/**
 * One advertisement seen in a scan. The id is the iBeacon minor, 0 when the record is no iBeacon.
 * Serialised through its getters (fastjson), the raw record as Base64.
 */
public class BLEDevice {

    private String name;
    private int rssi;
    private byte[] scanRecord;
    private int id;

    public BLEDevice(String name, int rssi, byte[] scanRecord, int id) {
        this.name = name;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public int getRssi() {
        return rssi;
    }

    public byte[] getScanRecord() {
        return scanRecord;
    }

    public int getId() {
        return id;
    }
}
