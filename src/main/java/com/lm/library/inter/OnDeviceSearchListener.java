/*
 * Scan result callbacks, of which AndroidBle calls only onScanDevice, once for each periodic
 * batch.
 */
package com.lm.library.inter;

import com.lm.library.bean.BLEDevice;

import java.util.List;

public interface OnDeviceSearchListener {
    void resultDeviceJson(String deviceJson);

    void onScanDevice(List<BLEDevice> listDevice);
}
