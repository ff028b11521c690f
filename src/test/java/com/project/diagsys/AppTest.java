/*
 * Robolectric tests that run the app's Bluetooth check, update, WeChat login, upload, member,
 * registration and suggestion paths against a BackendStub HTTP server on a free local port. start
 * writes that server's address into the settings ServiceGenerator reads. idleUntil and await turn
 * asynchronous results into blocking checks by running the main looper. The class serves as its
 * own AddMemberCallBack, recording added users or a failure in fields that the member test polls.
 * Every test stores its server in backend so the @After method can stop it.
 */
package com.project.diagsys;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import backend.BackendStub;

import com.project.diagsys.application.MyApplication;
import com.project.diagsys.bean.BpResult;
import com.project.diagsys.bean.RegisterInfo;
import com.project.diagsys.bean.Suggestion;
import com.project.diagsys.bean.User;
import com.project.diagsys.callback.AddMemberCallBack;
import com.project.diagsys.model.implModel.NetModel;
import com.project.diagsys.presenter.implPresenter.MainPresenter;
import com.project.diagsys.service.DownloadService;
import com.project.diagsys.util.ServiceGenerator;
import com.project.diagsys.view.implView.MainActivity;
import com.project.diagsys.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import io.reactivex.Observable;
import io.reactivex.observers.TestObserver;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.Response;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppTest implements AddMemberCallBack {
    /**
     * Fixed bytes served as the apk, so the download tests can compare files byte for byte.
     */
    private static final byte[] APK = "served apk".getBytes();
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendStub backend;
    private List<User> added;
    private boolean addFailed;

    /** The stand-in on a free port, and the app's server setting pointing at it. */
    static BackendStub start(String version) throws Exception {
        // Port 0 lets the system pick a free port, which backend.port() reads back.
        BackendStub backend = new BackendStub(0, version, APK);
        // commit writes the address synchronously, so it is stored before any code reads the
        // setting.
        MyApplication.getContext().getSharedPreferences(ServiceGenerator.SETTINGS, Context.MODE_PRIVATE).edit()
                .putString(ServiceGenerator.BASE_URL, "http://localhost:" + backend.port() + "/").commit();
        return backend;
    }

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of running queued main-thread tasks and sleeping 10 ms, about five
        // seconds in all, so results posted from worker threads get delivered. The assert fails
        // the test on timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The first item that reaches the main thread. */
    private static <T> T await(Observable<T> observable) throws InterruptedException {
        TestObserver<T> observer = observable.test();
        // An error also ends the wait, so a failed call fails assertNoErrors at once instead of
        // timing out.
        idleUntil(() -> observer.valueCount() + observer.errorCount() > 0);
        return observer.assertNoErrors().values().get(0);
    }

    private NetModel netModel() throws Exception {
        backend = start(null);
        NetModel netModel = new NetModel();
        // Comes after start has stored this test's port, so the address NetModel picks up is the
        // current one.
        netModel.setBaseUrl();
        return netModel;
    }

    @After
    public void stop() {
        backend.stop();
    }

    private MainActivity launch(boolean bluetoothOn, Intent intent) {
        // Sets the shadow adapter's enabled state, which the tests expect BleModel's check to see.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        // setup runs create through resume, so the presenter calls in onCreate happen before this
        // returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void startAsksForBluetoothOnlyWhenOffAndOffersNoUpdateForTheSameVersion() throws Exception {
        backend = start("1.0");
        launch(false, null);
        // getNextStartedActivity also removes the intent, so the second launch is checked on its
        // own.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app).getNextStartedActivity().getAction());
        launch(true, null);
        assertNull(shadowOf(app).getNextStartedActivity());
        // A zt log reading onComplete is taken as the end of the version check. Only after it does
        // the test check that a server reporting 1.0 opened no dialog.
        idleUntil(() -> ShadowLog.getLogsForTag("zt").stream().anyMatch(log -> log.msg.equals("onComplete: ")));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void newerVersionIsDownloadedAndInstalledFromTheDialog() throws Exception {
        backend = start("2.0");
        MainActivity activity = launch(true, null);
        // Waits until the version reply for 2.0 has opened the update dialog.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // the system's part: binding the service, here to the stand-in's apk
        Intent bind = new Intent(app, DownloadService.class)
                .putExtra("download_url", "http://localhost:" + backend.port() + "/apk/DiagnosisSys.apk");
        // The service is created and its binder registered for this intent. Calling onBind here
        // already starts the download thread against the BackendStub apk.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName(app, DownloadService.class),
                Robolectric.setupService(DownloadService.class).onBind(bind));
        // Clicking the positive button runs presenter.loadApk.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An unbound service connection is taken as the sign that loading has finished.
        idleUntil(() -> !shadowOf(app).getUnboundServiceConnections().isEmpty());

        // The installer intent carries the saved file's URI with the package-archive type.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file is read back through the intent's path and must equal APK.
        assertArrayEquals(APK, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        // After the 2.0F end marker, the progress bar is no longer shown.
        assertFalse(activity.findViewById(R.id.bnp).isShown());
    }

    /** WeChat's part: its login response to WXEntryActivity; gives what that starts. */
    private Intent respondFromWechat(String code) throws InterruptedException {
        // Builds the SendAuth response bundle with the token key marking it as a message, then
        // delivers it to this package through MMessageActV2.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = code;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.bundle = bundle;
        MMessageActV2.send(app, args);
        // send starts an activity, and that intent is consumed here to create WXEntryActivity.
        Robolectric.buildActivity(WXEntryActivity.class, shadowOf(app).getNextStartedActivity()).create();
        // An empty code is not waited on, because the caller expects no activity to start.
        if (!code.isEmpty()) {
            idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        }
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void wechatLoginGivesMainActivityTheToken() throws Exception {
        backend = start(null);
        launch(true, null);
        // The first use of a code logs in, and WXEntryActivity's intent carries code 0 and a
        // token.
        Intent loggedIn = respondFromWechat("wechat-code");
        assertEquals("0", loggedIn.getStringExtra("code"));
        // Relaunching with that intent makes MainActivity store the token.
        launch(true, loggedIn);
        assertEquals(loggedIn.getStringExtra("token"), MyApplication.getToken());
        // An empty member list means the server accepted the token as a new account.
        assertEquals(0, await(new NetModel().queryAllMember()).size());

        // Reusing the code is refused. The refusal reaches MainActivity as code 10001 with the
        // server's message, which is shown as a toast.
        Intent reused = respondFromWechat("wechat-code");
        assertEquals("10001", reused.getStringExtra("code"));
        launch(true, reused);
        assertEquals("invalid or used WeChat code", ShadowToast.getTextOfLatestToast());
        // An empty code starts nothing.
        assertNull(respondFromWechat(""));
        // A presenter built with a null view still gets code 0 for an unused code.
        assertEquals(0, await(new MainPresenter(null).authorizationCode("code-2")).getCode());
        assertNull(ShadowAlertDialog.getLatestAlertDialog()); // the server has no version
    }

    private static String record(NetModel netModel) throws InterruptedException {
        // Uploads one reading with high 121 and low 79, then fetches the stored record by the
        // returned id. The record's route shows which upload path was taken.
        String id = await(netModel.sendBpresult(new BpResult(null, List.of(120, 80)), 121f, 79f));
        return await(netModel.queryBpResultDetail(id));
    }

    @Test
    public void sendBpresultTakesTheRouteOfTheUser() throws Exception {
        NetModel netModel = netModel();
        // With no user set, the unlogin path is used.
        assertTrue(record(netModel).contains("\"unlogin\""));
        // Role 2 takes bp/upload when arithmetic is 1 and the JNA path when it is 0. Role 1 takes
        // JNA even with arithmetic 1.
        MyApplication.setUser_2(new User(1L, "doctor", 2));
        MyApplication.setArithmetic(1);
        assertTrue(record(netModel).contains("\"matlab\""));
        MyApplication.setArithmetic(0);
        assertTrue(record(netModel).contains("\"JNA\""));
        MyApplication.setUser_2(new User(2L, "patient", 1));
        MyApplication.setArithmetic(1);
        assertTrue(record(netModel).contains("\"JNA\""));
    }

    @Override
    public void addSucess(List<User> users) {
        added = users;
    }

    @Override
    public void addFail() {
        addFailed = true;
    }

    @Test
    public void membersBelongToTheAccountOfTheToken() throws Exception {
        NetModel netModel = netModel();
        // Without a token, the add must end in addFail.
        netModel.addMember(new User(null, "father", 0), this);
        idleUntil(() -> addFailed); // no account: no body
        // Reset so that the last check waits for a new failure.
        addFailed = false;
        // A carrier login through oauth yields the token that authorizes the member calls that
        // follow.
        MyApplication.setToken(await(new MainPresenter(null).oauth("carrier-token", "CM")).getResult());
        // Called again once the token is set, before the token-dependent member calls.
        netModel.setBaseUrl();
        netModel.addMember(new User(null, "father", 0), this);
        idleUntil(() -> added != null);
        // Keeps the id the server assigned and changes only the name, so edit and delete target
        // the same member.
        User dad = new User(added.get(0).getUserId(), "dad", 0);
        assertEquals(0, await(netModel.editMember(dad)).getStatus());
        // Compared through toString, since User has no equals.
        assertEquals(dad.toString(), await(netModel.queryAllMember()).get(0).toString());
        assertEquals(0, await(netModel.deleteMember(dad)).getStatus());

        // With the server stopped the connection fails, which must also end in addFail.
        backend.stop();
        netModel.addMember(dad, this);
        idleUntil(() -> addFailed);
    }

    @Test
    public void registerAndAlterPasswordNeedTheirCheckCodes() throws Exception {
        NetModel netModel = netModel();
        String phone = "13800000000";
        // The generated code is read straight from backend.checkCodes.
        assertEquals("sent", await(netModel.getCheckCode(phone)));
        String code = backend.checkCodes.get(phone);
        // A wrong code is refused first; the correct code then registers the phone.
        assertEquals("wrong check code", await(netModel.register(new RegisterInfo(phone, "pw", "x" + code))));
        assertEquals("success", await(netModel.register(new RegisterInfo(phone, "pw", code))));
        assertEquals("sent", await(netModel.getAlterCheckCode(phone)));
        // A successful register consumes the code, so alterPassword uses the new one sent by
        // getAlterCheckCode.
        assertEquals("success", await(netModel.alterPassword(new RegisterInfo(phone, "new", backend.checkCodes.get(phone)))));
    }

    @Test
    public void suggestionAndApkFile() throws Exception {
        NetModel netModel = netModel();
        assertEquals(0, await(netModel.submitSuggestion(new Suggestion("larger font"))).getStatus());
        // try-with-resources closes the raw OkHttp Response after its body has been read.
        try (Response response = await(netModel.downLoadApk())) {
            assertArrayEquals(APK, response.body().bytes());
        }
    }
}
