/*
 * Wraps the platform Bluetooth adapter to run a legacy LE scan that reports results in batches
 * rather than one device at a time. The scan callback adds each named device that passes the name
 * filter to a shared list. A main-looper handler wakes every `time` milliseconds, passes that list
 * to the listener, clears it and schedules itself again. startScan sets the listener and starts
 * both the scan and this delivery loop, and stopScan ends both.
 */
package com.lm.library.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.lm.library.bean.BLEDevice;
import com.lm.library.inter.IBLE;
import com.lm.library.inter.OnDeviceSearchListener;
import com.lm.library.inter.iBeaconClass;

import java.util.ArrayList;
import java.util.List;

public class AndroidBle implements IBLE {

    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Static, so the filter is shared by every instance; "*" accepts any device that has a name.
     */
    private static String DEVICE_NAME = "*";
    private Context context;

    //扫描结果回调间隔(毫秒)
    private long time = 2000;
    private OnDeviceSearchListener mOnDeviceSearchListener;

    /**
     * Holds the devices seen since the last delivery; each advertisement adds an entry, so one
     * device can appear several times in a batch.
     */
    private List<BLEDevice> bleDeviceList = new ArrayList<>();

    /**
     * Message 0 is the only one used, and it drives the periodic delivery loop.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                callback();
            }
        }
    };

    public AndroidBle(Context context) {
        this.context = context;
        //实例化蓝牙适配器
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // If the service is unavailable the adapter stays null, and startScan and stopScan then do
        // nothing.
        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }
    }

    /**
     * The listener gets the same list object that is cleared right after it returns, so it must
     * copy any entries it wants to keep; rescheduling here keeps the loop going until stopScan
     * removes the message.
     */
    private void callback() {
        mOnDeviceSearchListener.onScanDevice(bleDeviceList);
        bleDeviceList.clear();
        mHandler.sendEmptyMessageDelayed(0, time);
    }

    @Override
    public boolean isSupportBluetooth() {
        // Asks the package manager about LE hardware support, so it does not depend on the adapter
        // having been obtained.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    @Override
    public boolean enableBluetooth() {
        return mBluetoothAdapter.enable();
    }

    @Override
    public boolean disableBluetooth() {
        return mBluetoothAdapter.disable();
    }

    /**
     * 检查蓝牙状态是否开启
     */
    @Override
    public boolean isEnable() {
        return mBluetoothAdapter.isEnabled();
    }

    /**
     * 获取本地蓝牙适配器对象
     */
    @Override
    public BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    @Override
    public void setTime(long time) {
        // Applies from the next scheduling; a delivery already queued keeps its old delay.
        this.time = time;
    }

    /**
     * 是搜索设备的名字,默认是搜索所有设备
     */
    @Override
    public void setScanName(String deviceName) {
        // Changes the filter for every instance because the field is static.
        DEVICE_NAME = deviceName;
    }

    @Override
    public void startScan(OnDeviceSearchListener mOnDeviceSearchListener) {
        // Stopping the scan and clearing pending messages first means repeated calls leave one
        // scan and one delivery loop, with the first batch after `time` ms.
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            mHandler.removeCallbacksAndMessages(null);
            // Set before scanning begins so the first delivery has a listener to call.
            this.mOnDeviceSearchListener = mOnDeviceSearchListener;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
            mHandler.sendEmptyMessageDelayed(0, time);
        }
    }

    /**
     * 停止搜索
     */
    @Override
    public void stopScan() {
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            // This cancels the next delivery, but the list is not cleared, so devices caught
            // before stopping arrive in the first batch of the next scan.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // The iBeacon minor value becomes the device id, and the id stays 0 when the scan
            // record does not parse as an iBeacon.
            iBeaconClass.iBeacon ibeacon = iBeaconClass.fromScanData(device, rssi, scanRecord);
            int id = 0;
            if (ibeacon != null) {
                id = ibeacon.minor;
            }
            // Devices without a name are skipped even when the filter is the wildcard.
            if (device != null && !TextUtils.isEmpty(device.getName())) {
                // Checks run as wildcard, then case-insensitive exact match, then case-sensitive
                // substring; with filter "Tag", "tag" passes the second check, "MyTag1" passes the
                // third, and "mytag1" passes neither.
                if ("*".equalsIgnoreCase(DEVICE_NAME)) {
                    bleDeviceList.add(new BLEDevice(device.getName(), rssi, scanRecord, id));
                } else if (DEVICE_NAME.equalsIgnoreCase(device.getName())) {
                    bleDeviceList.add(new BLEDevice(device.getName(), rssi, scanRecord, id));
                } else if (device.getName().contains(DEVICE_NAME)) {
                    bleDeviceList.add(new BLEDevice(device.getName(), rssi, scanRecord, id));
                }
            }
        }
    };
}
