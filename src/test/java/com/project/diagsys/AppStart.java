/*
 * Runs the app once outside the assertions: BackendStub reports version 2.0, and MainActivity is
 * launched under Robolectric with the android log sent to the console. It waits for the update
 * dialog, then prints the next started activity and the dialog's title.
 */
package com.project.diagsys;

import android.app.AlertDialog;

import backend.BackendStub;

import com.project.diagsys.view.implView.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/** The start: the backend stand-in with a newer version, then MainActivity; prints what the app does. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // Sends android.util.Log output, including the app's zt tag, to the console.
        ShadowLog.stream = System.out;
        BackendStub backend = AppTest.start("2.0");
        // setup runs the lifecycle through resume, so onCreate's Bluetooth and version checks
        // start here.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the main looper until the version reply has opened a dialog, giving up after about
        // five seconds.
        AppTest.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        System.out.println("started: " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        System.out.println("shown: " + shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getTitle());
        backend.stop();
    }
}
