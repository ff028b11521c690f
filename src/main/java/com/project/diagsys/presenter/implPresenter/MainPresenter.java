/*
 * Handles MainActivity's non-UI work: BLE state checks through BleModel, server calls through
 * NetModel, and the app update flow. checkVersion compares the installed version string with the
 * server's; when they differ it stores the download URL and asks the activity to show a dialog,
 * after which loadApk binds DownloadService with that URL, relays progress to the activity and
 * unbinds when progress reaches 2. The activity is held only weakly, and the quiet flag mutes
 * version results and APK loading. onDestory releases BleModel and any still-bound service.
 */
package com.project.diagsys.presenter.implPresenter;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.project.diagsys.application.MyApplication;
import com.project.diagsys.bean.ApkVersion;
import com.project.diagsys.bean.BaseResult;
import com.project.diagsys.callback.BleCallBack;
import com.project.diagsys.model.INetModel;
import com.project.diagsys.model.implModel.BleModel;
import com.project.diagsys.model.implModel.NetModel;
import com.project.diagsys.presenter.IMainPresenter;
import com.project.diagsys.service.DownloadService;
import com.project.diagsys.util.APPUtil;
import com.project.diagsys.view.implView.MainActivity;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class MainPresenter implements IMainPresenter {

    /**
     * Obtained from BleModel.getInstance and cleared to null in onDestory.
     */
    private BleModel bleModel;
    private INetModel netModel;
    /**
     * Weak so the presenter and its pending callbacks do not keep a finished activity alive.
     */
    public WeakReference<MainActivity> mainActivityWeakReference;
    private DownloadManager downManager;
    /**
     * Set by checkVersion only when the versions differ, and passed to DownloadService by loadApk,
     * so loadApk expects a check that found a new version first.
     */
    String apkUrl;
    /**
     * True from a successful bindService in loadApk until the matching unbindService, so the
     * service is unbound at most once.
     */
    private boolean isBindService;
    /**
     * Public switch set from outside; while true, checkVersion's results are dropped and loadApk
     * does nothing.
     */
    public boolean quiet;



    public MainPresenter(MainActivity mainActivity) {
        mainActivityWeakReference = new WeakReference<MainActivity>(mainActivity);
        // A Handler built with no Looper binds to the calling thread's Looper, so the presenter
        // must be constructed on a thread that has one, such as the main thread.
        bleModel = BleModel.getInstance(new Handler());
        netModel = new NetModel();
    }

    @Override
    public void checkBleState(int state) {
        // A fresh callback per check, holding the same weak reference rather than the activity
        // itself.
        MyBleCallBack myBleCallBack = new MyBleCallBack(mainActivityWeakReference, state);
        bleModel.checkBleState(myBleCallBack);
    }

    @Override
    public void checkVersion() {
        netModel.checkApkVersion().subscribe(new Observer<BaseResult<ApkVersion>>() {
            @Override
            public void onSubscribe(Disposable d) {
                // quiet is read as each event arrives, so setting it after checkVersion starts
                // still suppresses the dialog.
                if (quiet){
                    return;
                }
                Log.i("zt", "onSubscribe: " + APPUtil.getStringVersionCode(MyApplication.getContext()));
            }

            @Override
            public void onNext(BaseResult<ApkVersion> apkVersionBaseResult) {
                if (quiet){
                    return;
                }
                // A non-zero code means the server reported an error; its message is logged and
                // nothing else happens.
                if (apkVersionBaseResult.getCode() != 0) {
                    Log.i("zt", apkVersionBaseResult.getMessage());
                } else {
                    ApkVersion result = apkVersionBaseResult.getResult();
                    Log.i("zt","获取本地版本号 " +  APPUtil.getStringVersionCode(MyApplication.getContext()));
                    Log.i("zt", "onNext: ");
                    // Versions are compared only for string equality, so any difference, older or
                    // newer, opens the dialog; local "1.2" against server "1.10" offers the
                    // update, as does a null server version.
                    if (APPUtil.getStringVersionCode(MyApplication.getContext()).equals(result.getVersionInfo())){
                        Log.i("zt", "onNext: 版本号相同");
                    }else {
                        Log.i("zt", "onNext: 版本号不同");
                        apkUrl="https://downloads.example/apk/DiagnosisSys.apk";
                        mainActivityWeakReference.get().showDialog();
                    }
                }
            }

          @Override
          public void onError(Throwable e) {
              // Failures are only logged; the user is shown nothing.
              Log.i("zt", "onError: "+e.getMessage()+e.getCause());
          }

          @Override
          public void onComplete() {
              Log.i("zt", "onComplete: ");
          }
      });

    }

    @Override
    public void loadApk() {
        if (quiet){
            return;
        }
        // Binding rather than starting ties DownloadService to this activity; BIND_AUTO_CREATE
        // creates the service if it is not running.
        Intent intent = new Intent(mainActivityWeakReference.get(), DownloadService.class);
        intent.putExtra("download_url",apkUrl);
        isBindService = mainActivityWeakReference.get().bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Once connected, the listener sends each progress value to the activity's progress
            // display before checking for the end value.
            DownloadService.DownloadBinder downloadBinder = (DownloadService.DownloadBinder) service;
            DownloadService downloadService = downloadBinder.getService();
            downloadService.setOnProgressListener(new DownloadService.OnProgressListener() {
                @Override
                public void onProgress(float fraction) {
                    mainActivityWeakReference.get().setBnpProgress(fraction);
                    // a progress value of 2 ends the download, so the service is released
                    if (fraction == 2.0F){
                        // The flag stops a second unbind here or in onDestory, since Android
                        // throws IllegalArgumentException when unbinding a connection that is no
                        // longer bound.
                        if (isBindService){
                            mainActivityWeakReference.get().unbindService(conn);
                            isBindService=false;
                        }
                    }
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    public void onDestory() {
        // The null check makes a second onDestory call harmless for the BLE part.
        if (bleModel != null) {
            bleModel.onDestory();
            bleModel = null;
        }
        if (isBindService) {
            mainActivityWeakReference.get().unbindService(conn);
            isBindService = false;
        }
    }
    @Override
    public void updateUrl() {
        // NetModel rebuilds its service, so later netModel calls from this presenter use the new
        // address.
        netModel.setBaseUrl();
    }

    @Override
    public Observable<BaseResult<String>> oauth(String token,String carrier) {
        // Both values go under the fixed keys token and carrier; NetModel serializes this map as
        // the JSON body.
        Map<String,String> map=new HashMap<>();
        map.put("token",token);
        map.put("carrier",carrier);
        return netModel.oauth(map);
    }
    @Override
    public Observable<BaseResult<String>> authorizationCode(String authorizationCode) {
        return netModel.authorizationCode(authorizationCode);
    }


    /**
     * Static, with its own weak reference, so a pending BLE callback holds neither the presenter
     * nor the activity. Only failure reaches the activity, as whenBleClosed; success does nothing.
     */
    private static class MyBleCallBack implements BleCallBack {
        private WeakReference<MainActivity> mainActivityWeakReference;
        private int state;

        public MyBleCallBack(WeakReference<MainActivity> mainActivityWeakReference, int state) {
            this.mainActivityWeakReference = mainActivityWeakReference;
            this.state = state;
        }

        @Override
        public void Onsuccessed() {
        }

        @Override
        public void Onfailed() {
            mainActivityWeakReference.get().whenBleClosed();
        }
    }

}
