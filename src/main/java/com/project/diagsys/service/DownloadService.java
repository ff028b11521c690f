/*
 * Bound service that downloads the update apk into the app's external files directory and then
 * launches the system installer on it. Binding starts the download on a new thread, using the URL
 * from the intent extra. The returned binder gives the client the service, so it can register an
 * OnProgressListener. Progress goes through the main-looper handler, which stores it in
 * lastProgress before passing it on, so a listener that is set later still gets the latest value.
 */
package com.project.diagsys.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadService extends Service {
    /**
     * Every progress report and the installer launch are posted through this handler onto the main
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnProgressListener onProgressListener;
    private Float lastProgress;

    public interface OnProgressListener {
        /** 0..1 while downloading, 2.0F at the end. */
        void onProgress(float fraction);
    }

    public class DownloadBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        String url = intent.getStringExtra("download_url");
        // Each bind starts a new download. A null extra makes the request building throw inside
        // the try, so the failure is logged and the end marker is still reported.
        new Thread(() -> download(url)).start();
        return new DownloadBinder();
    }

    /** A late listener gets the latest progress at once. */
    public void setOnProgressListener(OnProgressListener onProgressListener) {
        this.onProgressListener = onProgressListener;
        if (lastProgress != null) {
            onProgressListener.onProgress(lastProgress);
        }
    }

    private void download(String url) {
        File file = new File(getExternalFilesDir(null), "DiagnosisSys.apk");
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
             InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            long done = 0;
            // Progress is the bytes received so far over the Content-Length, reported after each
            // chunk. For example, 8192 of 32768 bytes gives 0.25.
            for (int n; (n = in.read(buffer)) != -1; report((float) done / response.body().contentLength())) {
                out.write(buffer, 0, n);
                done += n;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            // The installer starts only for a 2xx reply, but the end report below follows either
            // way.
            if (response.isSuccessful()) {
                handler.post(() -> startActivity(intent));
            }
        } catch (Exception e) {
            Log.e("zt", "download: " + e);
        }
        // Runs both after a completed download and after any caught exception, so the listener
        // gets the end marker on both paths.
        report(2.0F);
    }

    private void report(float fraction) {
        handler.post(() -> {
            // lastProgress is written inside the posted task, which runs on the main thread.
            lastProgress = fraction;
            if (onProgressListener != null) {
                onProgressListener.onProgress(fraction);
            }
        });
    }
}
