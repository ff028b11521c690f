/*
 * Receives WeChat SDK callbacks and, for a login authorization response carrying a non-empty code,
 * exchanges that code through the network model, then opens MainActivity with the outcome in
 * extras. onCreate and onNewIntent both hand the launching intent to the SDK, which dispatches to
 * onReq or onResp. MainActivity gets "code" "0" plus "token" on success, or "10001" plus "error"
 * otherwise.
 */
package com.project.diagsys.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.project.diagsys.bean.BaseResult;
import com.project.diagsys.model.INetModel;
import com.project.diagsys.model.implModel.NetModel;
import com.project.diagsys.view.implView.MainActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;
    private INetModel netModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        netModel = new NetModel();
        // The SDK instance must exist before onNewIntent runs, since that method calls it without
        // a null check.
        api = WXAPIFactory.createWXAPI(this,"YOUR_WECHAT_APP_ID",false);
        try {
            // If parsing the intent throws, the trace is printed and neither callback runs, so
            // nothing finishes the activity here.
            api.handleIntent(getIntent(), this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps later getIntent calls returning the newest launch.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Log.e("-----", "onReq: "+baseReq);
        // Requests initiated by WeChat are only logged before closing.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only authorization responses are handled; any other type goes straight to finish.
        if(resp.getType() == ConstantsAPI.COMMAND_SENDAUTH){
            String code = ((SendAuth.Resp) resp).code;
            // Logs only whether a code exists, not its value.
            Log.e("-----", "code received: "+(code != null));
            // A null or empty code sends no request and opens no screen.
            if(code != null && !code.isEmpty()){
                netModel.authorizationCode(code).subscribe(new Observer<BaseResult<String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {}

                    @Override
                    public void onNext(BaseResult<String> result) {
                        // A nonzero server code counts as failure, forwarding the server message
                        // as the error.
                        if(result.getCode() != 0){
                            Intent intent = new Intent(WXEntryActivity.this, MainActivity.class);
                            intent.putExtra("code", "10001");
                            intent.putExtra("error", result.getMessage());
                            startActivity(intent);
                            return;
                        }
                        String token = result.getResult();
                        Intent intent = new Intent(WXEntryActivity.this, MainActivity.class);
                        intent.putExtra("code", "0");
                        intent.putExtra("token", token);
                        startActivity(intent);
                    }
                    @Override
                    public void onError(Throwable e) {
                        Intent intent = new Intent(WXEntryActivity.this, MainActivity.class);
                        intent.putExtra("code", "10001");
                        // The message and cause are concatenated, so either part may print as
                        // "null".
                        intent.putExtra("error", e.getMessage() + e.getCause());
                        startActivity(intent);
                    }
                    @Override
                    public void onComplete(){}
                });
            }
        }
        // Runs on every path, after the request is merely subscribed.
        finish();
    }
}
