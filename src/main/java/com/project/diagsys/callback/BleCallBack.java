/*
 * Outcome of BleModel.checkBleState: Onsuccessed when Bluetooth is on, Onfailed otherwise.
 */
package com.project.diagsys.callback;

public interface BleCallBack {
    void Onsuccessed();

    void Onfailed();
}
