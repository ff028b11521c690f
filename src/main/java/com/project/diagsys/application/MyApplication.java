/*
 * Keeps process-wide static state: the application Context, captured once in onCreate, and a login
 * token, a current User and an int named arithmetic. Other code sets and reads each of these
 * through static accessors.
 */
package com.project.diagsys.application;

import android.app.Application;
import android.content.Context;

import com.project.diagsys.bean.User;

public class MyApplication extends Application {
    /**
     * Stays null until onCreate has run, so BleModel and ServiceGenerator, which read it, need the
     * Application created first.
     */
    private static Context context;
    private static String token;
    private static User user_2;
    private static int arithmetic;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static String getToken() {
        return token;
    }

    public static void setToken(String token) {
        MyApplication.token = token;
    }

    public static User getUser_2() {
        return user_2;
    }

    public static void setUser_2(User user_2) {
        MyApplication.user_2 = user_2;
    }

    public static int getArithmetic() {
        return arithmetic;
    }

    public static void setArithmetic(int arithmetic) {
        MyApplication.arithmetic = arithmetic;
    }
}
