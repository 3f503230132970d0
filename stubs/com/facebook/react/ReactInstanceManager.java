// Stand-in for React Native (com.facebook.react), whose JS engine cannot run here: see README.md.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.List;

/** One React instance: its context with the native modules, and the activity it runs in. */
public class ReactInstanceManager {
    private final ReactNativeHost host;
    private ReactApplicationContext currentReactContext;
    private Activity currentActivity;
    private DefaultHardwareBackBtnHandler defaultBackButtonHandler;

    ReactInstanceManager(ReactNativeHost host) {
        this.host = host;
    }

    /** Makes the React context and the native modules of every package of the host, once. */
    public ReactContext createReactContextIfNeeded() {
        if (currentReactContext == null) {
            ReactApplicationContext context = new ReactApplicationContext(host.getApplication());
            List<NativeModule> modules = new ArrayList<>();
            for (ReactPackage reactPackage : host.getPackages()) {
                modules.addAll(reactPackage.createNativeModules(context));
            }
            context.initializeWithInstance(modules);
            if (currentActivity != null) context.onHostResume(currentActivity);
            currentReactContext = context;
        }
        return currentReactContext;
    }

    /** Runs the JS app registered under appKey and returns the root view it draws into. */
    public View startApplication(String appKey, Activity activity) {
        createReactContextIfNeeded().callJS("runApplication", appKey);
        return new FrameLayout(activity);
    }

    public ReactContext getCurrentReactContext() {
        return currentReactContext;
    }

    public void onHostResume(Activity activity, DefaultHardwareBackBtnHandler backButtonHandler) {
        currentActivity = activity;
        defaultBackButtonHandler = backButtonHandler;
        if (currentReactContext != null) currentReactContext.onHostResume(activity);
    }

    public void onHostPause(Activity activity) {
        if (activity == currentActivity) defaultBackButtonHandler = null;
    }

    public void onHostDestroy(Activity activity) {
        if (activity != currentActivity) return;
        currentActivity = null;
        defaultBackButtonHandler = null;
        if (currentReactContext != null) currentReactContext.onHostDestroy();
    }

    /** JS's default for the back button, which this app's JS leaves alone. */
    public boolean onBackPressed() {
        if (defaultBackButtonHandler == null) return false;
        defaultBackButtonHandler.invokeDefaultOnBackPressed();
        return true;
    }

    /** A link the app was opened with is emitted to JS's Linking as a "url" event. */
    public void onNewIntent(Intent intent) {
        if (currentReactContext == null || intent.getDataString() == null) return;
        currentReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("url", intent.getDataString());
    }
}
