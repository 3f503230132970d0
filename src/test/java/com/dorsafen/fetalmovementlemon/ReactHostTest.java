/*
 * Checks under Robolectric that HomeActivity starts the React app once behind the splash dialog
 * with the app's native modules registered, and that the splash library's hide call closes that
 * dialog.
 */
package com.dorsafen.fetalmovementlemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.facebook.react.bridge.ReactContext;
import com.dorsafen.fetal_move_overlay.FetalMoveOverlayModule;
import com.dorsafen.fetalmovementlemon.splash.SplashAdEventModule;

import org.devio.rn.splashscreen.SplashScreenModule;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

public class ReactHostTest extends AppTest {
    @Test
    public void homeLoadsTheReactAppOnceUnderTheSplashWithEveryModule() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle(1000);
        // Exactly one runApplication call, naming FetalMovementLemon, even after a second of
        // idling while the splash stays up.
        assertEquals(Arrays.asList(Arrays.asList("runApplication", "FetalMovementLemon")), jsCalls("runApplication"));
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        assertNotNull(splash.findViewById(R.id.launch_window));
        ReactContext context = reactContext();
        // The React context must be bound to this very activity instance.
        assertSame(home, context.getCurrentActivity());
        assertNotNull(context.getNativeModule(FetalMoveOverlayModule.class));
        assertNotNull(context.getNativeModule(SplashAdEventModule.class));
        assertNotNull(context.getNativeModule(SplashScreenModule.class));
    }

    @Test
    public void jsHidesTheSplashThroughTheLibrarysModule() {
        Robolectric.buildActivity(HomeActivity.class).setup();
        Dialog splash = ShadowDialog.getLatestDialog();
        // Called straight on the native module, as JS would call it, with no idling: the dialog is
        // expected to be closed at once.
        reactContext().getNativeModule(SplashScreenModule.class).hide();
        assertFalse(splash.isShowing());
    }
}
