/*
 * Opens the app's launcher screen under Robolectric, types a name, taps Search, then prints the
 * result text and any toast to standard output. start() wraps all of this between
 * OpenDataService.start() and stop(), so the app's https request reaches the local server, and the
 * server is shut down even when the search throws. launch() and search() are static so
 * MainActivityTest can drive the screen the same way.
 */
package com.peldevex.lasvegasrestaurant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import opendata.OpenDataService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The app's start under Robolectric, its host here: mvn -q test -Dtest=Launch -Dname=NAME. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        OpenDataService.start();
        try {
            Activity activity = launch();
            search(activity, System.getProperty("name", ""));
            System.out.println(((TextView) activity.findViewById(R.id.TV_result)).getText());
            // Robolectric gives null here when no toast was shown during the run, hence the check.
            String toast = ShadowToast.getTextOfLatestToast();
            if (toast != null) {
                System.out.println("Toast: " + toast);
            }
        } finally {
            OpenDataService.stop();
        }
    }

    /** Starts the activity that the manifest names as launcher, as the host does. */
    static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // The manifest must declare a MAIN/LAUNCHER activity; without one this intent is null and
        // the next line throws.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, resume and makes the activity visible, so views such as
        // TV_result report isShown() as true.
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /** Types the name, taps Search and waits (10 s at most) until the progress dialog has closed. */
    static void search(Activity activity, String name) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.ET_name)).setText(name);
        activity.findViewById(R.id.BT_search).performClick();
        // If Search opened no dialog, or the latest one is already closed, the loop ends at once.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // 1000 passes of 10 ms give the 10 s ceiling; the loop stops early once the dialog reports
        // it is no longer showing.
        for (int i = 0; i < 1000 && dialog != null && dialog.isShowing(); i++) {
            Thread.sleep(10);
            // Work posted to the main looper, such as closing the dialog and writing the result,
            // runs only when the looper is idled here.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
