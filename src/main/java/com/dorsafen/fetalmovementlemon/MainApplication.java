package com.dorsafen.fetalmovementlemon;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.dorsafen.fetal_move_overlay.FetalMoveOverlayTimingExclusion;

import org.devio.rn.splashscreen.SplashScreenReactPackage;

import java.util.Arrays;
import java.util.List;

/**
 * The application: it hands React Native its packages, tracks when the app leaves and returns,
 * and rebuilds the overlay's timing exclusion from the database.
 */
public class MainApplication extends Application implements ReactApplication {
    private final ReactNativeHost reactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.asList(new FetalMovementLemonPackage(), new SplashScreenReactPackage());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppForegroundTracker.getInstance().register(this);
        FetalMoveOverlayTimingExclusion.restore(this);
    }
}
