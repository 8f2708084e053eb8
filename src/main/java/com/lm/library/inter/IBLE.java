/*
 * Contract for a Bluetooth LE helper that checks and toggles adapter state, sets the scan interval
 * and name filter, and starts and stops listener-reported scans.
 */
package com.lm.library.inter;

import android.bluetooth.BluetoothAdapter;

public interface IBLE {

    boolean isSupportBluetooth();

    boolean enableBluetooth();

    boolean disableBluetooth();

    boolean isEnable();

    BluetoothAdapter getBluetoothAdapter();

    void setTime(long time);

    void setScanName(String deviceName);

    void startScan(OnDeviceSearchListener mOnDeviceSearchListener);

    void stopScan();
}
