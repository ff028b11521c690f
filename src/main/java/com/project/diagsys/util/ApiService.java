/*
 * Retrofit description of the backend's HTTP endpoints, with paths relative to the base URL that
 * ServiceGenerator supplies. Most calls return RxJava2 Observables. String replies come through
 * the scalars converter and typed replies through Gson. insert alone returns a plain Call, and
 * downLoadAPK is a default method that builds its own OkHttp request instead of going through
 * Retrofit.
 */
package com.project.diagsys.util;

import com.project.diagsys.bean.ApkVersion;
import com.project.diagsys.bean.BaseResult;
import com.project.diagsys.bean.ResultData;
import com.project.diagsys.bean.Suggestion;
import com.project.diagsys.bean.User;

import io.reactivex.Observable;

import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ApiService {

    /**
     * The readings go in the body and high and low go as query parameters. uploadBpresultJNA has
     * the same shape under another path, and uploadBpresultUnlogin sends the body alone.
     */
    @POST("bp/upload")
    Observable<String> uploadBpresult(@Body RequestBody bpResult, @Query("high") Float high, @Query("low") Float low);

    @POST("bp/uploadJNA")
    Observable<String> uploadBpresultJNA(@Body RequestBody bpResult, @Query("high") Float high, @Query("low") Float low);

    @POST("bp/uploadUnlogin")
    Observable<String> uploadBpresultUnlogin(@Body RequestBody bpResult);

    @GET("bp/detail")
    Observable<String> queryBpResultDetail(@Query("bpresultId") Long bpresultId);

    /**
     * A plain Call, so the caller must enqueue or execute it itself instead of subscribing.
     */
    @POST("member/insert")
    Call<ResultData> insert(@Body RequestBody user);

    @GET("member/all")
    Observable<List<User>> queryAllMember();

    @POST("member/edit")
    Observable<ResultData> editMember(@Body RequestBody user);

    @GET("member/delete")
    Observable<ResultData> deleteMember(@Query("userId") Long userId);

    @GET("user/checkCode")
    Observable<String> getCheckCode(@Query("phone") String phone);

    @GET("user/alterCheckCode")
    Observable<String> getAlterCheckCode(@Query("phone") String phone);

    @POST("user/register")
    Observable<String> register(@Body RequestBody registerInfo);

    @POST("user/alterPassword")
    Observable<String> alterPawwsord(@Body RequestBody registerInfo);

    @GET("apk/version")
    Observable<BaseResult<ApkVersion>> checkApkVersion();

    @POST("suggestion")
    Observable<ResultData> submitSuggestion(@Body Suggestion suggestion);

    @POST("oauth")
    Observable<BaseResult<String>> oauth(@Body RequestBody map);

    @GET("oauth/wechat")
    Observable<BaseResult<String>> authorizationCode(@Query("code") String code);

    /** Retrofit refuses okhttp3.Response as a body type, so this call goes through OkHttp itself. */
    default Observable<okhttp3.Response> downLoadAPK() {
        // fromCallable defers the blocking execute until subscription and reads getBaseUrl at that
        // moment. The subscriber owns the returned Response and must close it to release the
        // connection.
        return Observable.fromCallable(() -> new OkHttpClient().newCall(new Request.Builder()
                .url(ServiceGenerator.getBaseUrl() + "apk/DiagnosisSys.apk").build()).execute());
    }
}
