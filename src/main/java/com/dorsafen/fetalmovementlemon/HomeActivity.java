/*
 * Hosts the React Native app behind a launch layout. SplashAdCoordinator runs a cold-start flow
 * first, which is skipped when GdtDownloadIntentHandler takes the launching intent, and only then
 * is the React app loaded. The activity registers with AppForegroundTracker. On a return from the
 * background it asks the coordinator to prepare a hot-start host in onStart, and to start the
 * hot-start flow when the tracker's notice arrives on resume. A custom delegate lets the React app
 * load after the activity has already resumed.
 */
package com.dorsafen.fetalmovementlemon;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.github.xubo.statusbarutils.StatusBarUtils;
import com.dorsafen.fetalmovementlemon.ad.GdtDownloadIntentHandler;
import com.dorsafen.fetalmovementlemon.splash.SplashAdCoordinator;

import org.devio.rn.splashscreen.SplashScreen;

public class HomeActivity extends ReactActivity implements AppForegroundTracker.Listener {
    private static final String TAG = "HomeActivity";

    private SplashAdCoordinator splashAdCoordinator;
    /**
     * Set when the React app load starts; hot-start handling is skipped until then.
     */
    private boolean reactNativeLoaded;
    private DeferredReactActivityDelegate deferredDelegate;

    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        deferredDelegate = new DeferredReactActivityDelegate(this);
        return deferredDelegate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launch_screen);

        try {
            StatusBarUtils.setStatusBarTransparenLight(this);
        } catch (Exception error) {
            Log.e(TAG, "setStatusBarTransparentLight error", error);
        }

        splashAdCoordinator = new SplashAdCoordinator(this);
        // Registered here and removed in onDestroy.
        AppForegroundTracker.getInstance().addListener(this, this);
        startInitialContent(getIntent());
    }

    private void startInitialContent(Intent intent) {
        // An intent the download handler takes skips the cold-start flow and loads React at once.
        if (GdtDownloadIntentHandler.handle(this, intent)) {
            startReactNativeOnce();
            return;
        }

        // The coordinator calls back when its flow ends, and that callback loads React.
        splashAdCoordinator.startColdStartFlow(this::startReactNativeOnce);
    }

    private void startReactNativeOnce() {
        // runOnUiThread lets the callback arrive on any thread; the checks make a repeated
        // callback, or one arriving after the activity closes, do nothing.
        runOnUiThread(() -> {
            if (reactNativeLoaded || isFinishing() || isDestroyed()) {
                return;
            }

            reactNativeLoaded = true;
            SplashScreen.show(this, R.style.SplashScreenTheme);
            loadApp("FetalMovementLemon");
        });
    }

    @Override
    protected void onStart() {
        try {
            // Runs before super.onStart, from which the tracker's onActivityStarted is dispatched,
            // so the tracker is still in its background state here and reports the live count.
            if (reactNativeLoaded
                    && splashAdCoordinator != null
                    && !splashAdCoordinator.isAdFlowActive()) {
                final long backgroundSeconds =
                        AppForegroundTracker.getInstance().getBackgroundSecondsFor(this);

                // -1 means this start is not a return from the background, or this activity was
                // not registered when the app left.
                if (backgroundSeconds >= 0) {
                    splashAdCoordinator.prepareHotStartHost(backgroundSeconds);
                }
            }
        } catch (Exception error) {
            Log.e(TAG, "prepare hot-start launch host before onStart failed", error);
        }

        super.onStart();
    }

    @Override
    public void onAppForegrounded(long backgroundSeconds) {
        // Same gates as in onStart: no hot-start flow before React loads or while an ad flow is
        // already running.
        if (reactNativeLoaded
                && splashAdCoordinator != null
                && !splashAdCoordinator.isAdFlowActive()) {
            splashAdCoordinator.maybeStartHotStartFlow(backgroundSeconds);
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // A new intent goes only to the download handler; no splash flow runs.
        GdtDownloadIntentHandler.handle(this, intent);
    }

    @Override
    protected void onDestroy() {
        // Unregistered before the coordinator is torn down.
        AppForegroundTracker.getInstance().removeListener(this);

        if (splashAdCoordinator != null) {
            splashAdCoordinator.destroy();
            splashAdCoordinator = null;
        }

        super.onDestroy();
    }

    @Override
    protected String getMainComponentName() {
        return "FetalMovementLemon";
    }

    /**
     * Delegate that lets the React app load after the activity has already resumed.
     */
    private static final class DeferredReactActivityDelegate extends ReactActivityDelegate {
        private final HomeActivity activity;
        private boolean resumed;
        private boolean hostResumeDelivered;
        private boolean appLoaded;

        DeferredReactActivityDelegate(HomeActivity activity) {
            // A null component name keeps the base delegate from loading the app in onCreate;
            // HomeActivity calls loadApp itself.
            super(activity, null);
            this.activity = activity;
        }

        @Override
        protected void onResume() {
            // Checked before super.onResume, because the base delegate forwards the host resume
            // only when an instance already exists.
            final boolean instanceExisted = getReactNativeHost().hasInstance();
            resumed = true;
            super.onResume();
            hostResumeDelivered = instanceExisted;
        }

        @Override
        protected void onPause() {
            resumed = false;
            hostResumeDelivered = false;
            super.onPause();
        }

        @Override
        protected void loadApp(String appKey) {
            // Guards against loading the app a second time through the same delegate.
            if (appLoaded) {
                return;
            }

            appLoaded = true;
            super.loadApp(appKey);

            // the host was resumed before the instance existed, so deliver the resume now
            if (resumed && !hostResumeDelivered) {
                getReactInstanceManager().onHostResume(activity, activity);
                hostResumeDelivered = true;
            }
        }
    }

}
