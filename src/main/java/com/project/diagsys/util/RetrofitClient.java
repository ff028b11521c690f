package com.project.diagsys.util;

import android.os.Handler;
import android.os.Looper;

import io.reactivex.ObservableTransformer;
import io.reactivex.schedulers.Schedulers;

public class RetrofitClient {
    /** Work on the io pool, results on Android's main thread. */
    public static final ObservableTransformer schedulersTransformer = upstream -> upstream
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.from(command -> new Handler(Looper.getMainLooper()).post(command)));
}
