/*
 * Starts the app through the launch intent the package manager resolves for this package, runs the
 * main looper for one second, then prints the text of each visible TextView on the front window:
 * the latest dialog's if it is still showing, otherwise the activity's.
 */
package com.dorsafen.fetalmovementlemon;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The start (README): Robolectric is the phone. Launches the manifest's MAIN/LAUNCHER activity as
 * the launcher does and prints what its first screen shows. Run: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Resolves the launcher entry point from the manifest, so no activity class is named here.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        // A second of main-looper time lets posted work, such as a splash dialog, appear before
        // the screen is read.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("Started " + activity.getClass().getSimpleName() + "; it shows:");
        print(dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : activity.getWindow().getDecorView());
    }

    /**
     * Walks the view tree depth first and prints each shown TextView, buttons included since they
     * extend TextView; other leaf views print nothing.
     */
    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
