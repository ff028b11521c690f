/*
 * Lazily created singleton that checks whether the device has a Bluetooth adapter and whether it
 * is on, and reports the answer through a BleCallBack. onDestory clears the instance, so the next
 * getInstance builds a new one.
 */
package com.project.diagsys.model.implModel;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;

import com.project.diagsys.application.MyApplication;
import com.project.diagsys.callback.BleCallBack;

public class BleModel {
    private static BleModel instance;

    public static synchronized BleModel getInstance(Handler handler) {
        if (instance == null) {
            instance = new BleModel();
        }
        return instance;
    }

    public void checkBleState(BleCallBack bleCallBack) {
        BluetoothManager manager = (BluetoothManager) MyApplication.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        // A missing BluetoothManager and a device without an adapter both count as Bluetooth off.
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            bleCallBack.Onfailed();
        } else {
            bleCallBack.Onsuccessed();
        }
    }

    public void onDestory() {
        instance = null;
    }
}
