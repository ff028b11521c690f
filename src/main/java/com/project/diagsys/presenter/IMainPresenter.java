/*
 * Operations MainActivity asks of its presenter: BLE state checks, app update checking and
 * download, teardown, server address refresh and two OAuth calls returning Observables.
 */
package com.project.diagsys.presenter;

import com.project.diagsys.bean.BaseResult;

import io.reactivex.Observable;

public interface IMainPresenter {

    void checkBleState(int state);

    void checkVersion();

    void loadApk();

    void onDestory();

    void updateUrl();

    Observable<BaseResult<String>> oauth(String token,String carrier);

    Observable<BaseResult<String>> authorizationCode(String authorizationCode);
}
