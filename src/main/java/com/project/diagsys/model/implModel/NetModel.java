/*
 * Implements INetModel over a Retrofit ApiService built by ServiceGenerator with the token held by
 * MyApplication. Methods whose endpoint takes a body serialize their argument to JSON with
 * GsonUtil, call the matching ApiService method and apply RetrofitClient.schedulersTransformer, so
 * callers only subscribe; addMember alone enqueues a Retrofit Call and reports through a callback.
 * The token is read only when the service is built, in the constructor or in setBaseUrl, so a new
 * token takes effect only after setBaseUrl or with a new NetModel.
 */
package com.project.diagsys.model.implModel;

import android.util.Log;

import com.project.diagsys.application.MyApplication;
import com.project.diagsys.bean.ApkVersion;
import com.project.diagsys.bean.BaseResult;
import com.project.diagsys.bean.BpResult;
import com.project.diagsys.bean.RegisterInfo;
import com.project.diagsys.bean.ResultData;
import com.project.diagsys.bean.Suggestion;
import com.project.diagsys.bean.User;
import com.project.diagsys.callback.AddMemberCallBack;
import com.project.diagsys.model.INetModel;
import com.project.diagsys.util.ApiService;
import com.project.diagsys.util.GsonUtil;
import com.project.diagsys.util.RetrofitClient;
import com.project.diagsys.util.ServiceGenerator;

import io.reactivex.Observable;

import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NetModel implements INetModel {
    /**
     * Replaced by setBaseUrl; each request goes through whichever instance is current at call
     * time.
     */
    private ApiService apiService;
    /**
     * Holds only the most recent request's body; every JSON-sending method overwrites it just
     * before its request.
     */
    private RequestBody requestBody;

    public NetModel() {
        apiService = ServiceGenerator.createService(ApiService.class, MyApplication.getToken());
    }

    @Override
    public void setBaseUrl() {
        // The service is rebuilt after UpdateUrl so it picks up whatever that call changed,
        // together with the current token.
        ServiceGenerator.UpdateUrl();
        apiService = ServiceGenerator.createService(ApiService.class, MyApplication.getToken());
    }

    @Override
    public Observable<String> sendBpresult(BpResult bpResult, Float high, Float low) {//用户登录则加入其他项信息

        // The same JSON body is built for every branch; only the endpoint, and whether high and
        // low are sent, depend on the user.
        String json = GsonUtil.getInstance().toJson(bpResult);
        requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        // With no user (getUser_2 null) only the body goes to the unlogin endpoint; a role 2 user
        // goes to uploadBpresult when getArithmetic is 1 and to uploadBpresultJNA otherwise; any
        // other role always goes to uploadBpresultJNA, e.g. role 3 with arithmetic 1 still uses
        // uploadBpresultJNA.
        if (MyApplication.getUser_2() != null) {
            if (MyApplication.getUser_2().getUserRole() == 2) {
                if (MyApplication.getArithmetic() ==1){
                    Log.i("zt", "sendBpresult: matlab");
                    return apiService.uploadBpresult(requestBody,high,low).compose(RetrofitClient.schedulersTransformer);
                } else{
                    Log.i("zt", "sendBpresult: jni");
                    return apiService.uploadBpresultJNA(requestBody,high,low).compose(RetrofitClient.schedulersTransformer);
                }
            }else{
                return apiService.uploadBpresultJNA(requestBody,high,low).compose(RetrofitClient.schedulersTransformer);
            }
        } else {    //用户没有登陆的时候上传bpResult
            return apiService.uploadBpresultUnlogin(requestBody).compose(RetrofitClient.schedulersTransformer);
        }
    }


    @Override
    public void addMember(User user,  AddMemberCallBack addMemberCallBack) {
        String json = GsonUtil.getInstance().toJson(user);
        requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        // enqueue runs the request asynchronously and delivers these callbacks itself (on
        // Android's main thread by default), without schedulersTransformer.
        apiService.insert(requestBody).enqueue(new Callback<ResultData>() {
            @Override
            public void onResponse(Call<ResultData> call, Response<ResultData> response) {
                // An empty body, a status other than 0 and a network failure all end in addFail;
                // only status 0 passes getT to addSucess.
                if (response.body() == null) {
                    Log.i("zt", "onResponse: 服务器返回为null");
                    addMemberCallBack.addFail();
                } else {
                    if (response.body().getStatus()==0){
                        addMemberCallBack.addSucess(response.body().getT());
                    } else {
                        addMemberCallBack.addFail();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResultData> call, Throwable t) {
               addMemberCallBack.addFail();
            }
        });
    }

    @Override
    public Observable<List<User>> queryAllMember() {
        return apiService.queryAllMember().compose(RetrofitClient.schedulersTransformer);
    }

    @Override
    public Observable<ResultData> deleteMember(User user) {
        // Only the user's id is sent, not the serialized user.
        return apiService.deleteMember(user.getUserId()).compose(RetrofitClient.schedulersTransformer);
    }

    @Override
    public Observable<String> queryBpResultDetail(String bpid) {
        // Long.valueOf throws NumberFormatException for null or non-numeric text before any
        // request exists, so that error reaches the caller directly rather than through the
        // Observable; "12" becomes 12L.
        return apiService.queryBpResultDetail(Long.valueOf(bpid)).compose(RetrofitClient.schedulersTransformer);
    }

    @Override
    public Observable<String> getCheckCode(String phone) {
        return apiService.getCheckCode(phone).compose(RetrofitClient.schedulersTransformer);
    }

    @Override
    public Observable<String> getAlterCheckCode(String phone) {
        // Same shape as getCheckCode but a separate endpoint, used for the password-change flow.
        return apiService.getAlterCheckCode(phone).compose(RetrofitClient.schedulersTransformer);
    }

    @Override
    public Observable<String> register(RegisterInfo registerInfo) {
        String json = GsonUtil.getInstance().toJson(registerInfo);
        requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        return apiService.register(requestBody).compose(RetrofitClient.schedulersTransformer);
    }

    @Override
    public Observable<String> alterPassword(RegisterInfo registerInfo) {
        // Serializes RegisterInfo exactly as register does; only the endpoint differs.
        String json = GsonUtil.getInstance().toJson(registerInfo);
        requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        return apiService.alterPawwsord(requestBody).compose(RetrofitClient.schedulersTransformer);
    }

    @Override
    public Observable<okhttp3.Response> downLoadApk() {
        // The whole okhttp3.Response is emitted so the subscriber reads the APK bytes from its
        // body.
        return apiService.downLoadAPK().compose(RetrofitClient.schedulersTransformer);
    }

    @Override
    public Observable<ResultData> editMember(User user) {
        Log.i("zt", "editMember: 传递给服务器的user："+user.toString());
        String json = GsonUtil.getInstance().toJson(user);
        requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        return apiService.editMember(requestBody).compose(RetrofitClient.schedulersTransformer);
    }

    @Override
    public Observable<BaseResult<ApkVersion>> checkApkVersion() {
        return apiService.checkApkVersion().compose(RetrofitClient.schedulersTransformer);
    }

    @Override
    public Observable<ResultData> submitSuggestion(Suggestion suggestion) {
        // The Suggestion object is handed to ApiService as is, with no body built here, so its
        // encoding follows ApiService's declaration.
        return apiService.submitSuggestion(suggestion).compose(RetrofitClient.schedulersTransformer);
    }

    @Override
    public Observable<BaseResult<String>> oauth(Map<String, String> map) {
        // The map's entries become top-level JSON keys, so MainPresenter's map gives an object
        // with "token" and "carrier" fields.
        String json = GsonUtil.getInstance().toJson(map);
        requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);
        return apiService.oauth(requestBody).compose(RetrofitClient.schedulersTransformer);
    }

    @Override
    public Observable<BaseResult<String>> authorizationCode(String authorizationCode) {
        // The code is passed through unchanged, not wrapped in JSON.
        return apiService.authorizationCode(authorizationCode).compose(RetrofitClient.schedulersTransformer);
    }
}
