/*
 * Start screen. After inflating the layout, it reads a login result from its starting intent, then
 * asks the presenter to reload the server URL, check Bluetooth and check for a newer version.
 * whenBleClosed, showDialog and setBnpProgress are public entry points for the Bluetooth prompt,
 * the update dialog and the download bar.
 */
package com.project.diagsys.view.implView;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.project.diagsys.R;
import com.project.diagsys.application.MyApplication;
import com.project.diagsys.presenter.implPresenter.MainPresenter;

public class MainActivity extends Activity {
    public static final int REQUEST_ENABLE_BT = 1;
    private MainPresenter presenter;
    private ProgressBar bnp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        bnp = findViewById(R.id.bnp);
        presenter = new MainPresenter(this);
        // WXEntryActivity starts this activity with the result of a WeChat login
        String code = getIntent().getStringExtra("code");
        // Code "0" carries the login token, and "10001" carries an error text shown as a long
        // toast. Any other value, including null when the intent has no code, changes nothing.
        if ("0".equals(code)) {
            MyApplication.setToken(getIntent().getStringExtra("token"));
        } else if ("10001".equals(code)) {
            Toast.makeText(this, getIntent().getStringExtra("error"), Toast.LENGTH_LONG).show();
        }
        presenter.updateUrl();
        presenter.checkBleState(REQUEST_ENABLE_BT);
        presenter.checkVersion();
    }

    public void whenBleClosed() {
        // The system's enable-Bluetooth screen answers under REQUEST_ENABLE_BT.
        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
    }

    public void showDialog() {
        // Confirming starts presenter.loadApk; cancel only dismisses the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.update_title)
                .setPositiveButton(R.string.update_confirm, (dialog, which) -> presenter.loadApk())
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public void setBnpProgress(float fraction) {
        // Any value above 1, such as DownloadService's 2.0F end marker, hides the bar; 0.5 shows
        // it at 50.
        bnp.setVisibility(fraction > 1 ? View.GONE : View.VISIBLE);
        bnp.setProgress((int) (fraction * 100));
    }

    @Override
    protected void onDestroy() {
        // The presenter is released before the activity's own teardown.
        presenter.onDestory();
        super.onDestroy();
    }
}
