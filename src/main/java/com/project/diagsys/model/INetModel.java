/*
 * Declares the network operations the app's presenters call: uploading BpResult readings, adding,
 * listing, editing and deleting members, phone check codes for registration and password change,
 * APK version checks and downloads, suggestions and two OAuth exchanges. addMember reports through
 * AddMemberCallBack and setBaseUrl returns nothing; every other operation returns an RxJava
 * Observable that does its work once subscribed.
 */
package com.project.diagsys.model;

import com.project.diagsys.bean.ApkVersion;
import com.project.diagsys.bean.BaseResult;
import com.project.diagsys.bean.BpResult;
import com.project.diagsys.bean.RegisterInfo;
import com.project.diagsys.bean.ResultData;
import com.project.diagsys.bean.Suggestion;
import com.project.diagsys.bean.User;
import com.project.diagsys.callback.AddMemberCallBack;

import io.reactivex.Observable;

import java.util.List;
import java.util.Map;

public interface INetModel {

    /**
     * high and low travel alongside the serialized result; NetModel drops them when no user is
     * logged in.
     */
    Observable<String> sendBpresult(BpResult bpResult, Float high, Float low);

    void addMember(User user, AddMemberCallBack addMemberCallBack);

    Observable<List<User>> queryAllMember();

    Observable<ResultData> deleteMember(User user);

    Observable<String> queryBpResultDetail(String bpid);

    Observable<String> getCheckCode(String phone);

    Observable<String> getAlterCheckCode(String phone);

    Observable<String> register(RegisterInfo registerInfo);

    Observable<String> alterPassword(RegisterInfo registerInfo);

    Observable<okhttp3.Response> downLoadApk();

    Observable<ResultData> editMember(User user);

    /**
     * Call after the server address changes so that requests made afterwards go to the new base
     * URL.
     */
    void setBaseUrl();

    Observable<BaseResult<ApkVersion>> checkApkVersion();

    Observable<ResultData> submitSuggestion(Suggestion suggestion);

    Observable<BaseResult<String>> oauth(Map<String,String> map);

    Observable<BaseResult<String>> authorizationCode(String authorizationCode);
}
