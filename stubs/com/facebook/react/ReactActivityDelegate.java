// Stand-in for React Native (com.facebook.react), whose JS engine cannot run here: see README.md.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler;

/** What a ReactActivity hands its lifecycle to. */
public class ReactActivityDelegate {
    private final Activity activity;
    private final String mainComponentName;

    public ReactActivityDelegate(Activity activity, String mainComponentName) {
        this.activity = activity;
        this.mainComponentName = mainComponentName;
    }

    protected void onCreate(Bundle savedInstanceState) {
        if (mainComponentName != null) loadApp(mainComponentName);
    }

    /** Makes the React instance, starts the app under appKey and shows its root view. */
    protected void loadApp(String appKey) {
        activity.setContentView(getReactInstanceManager().startApplication(appKey, activity));
    }

    protected void onResume() {
        if (getReactNativeHost().hasInstance()) {
            getReactInstanceManager().onHostResume(activity, (DefaultHardwareBackBtnHandler) activity);
        }
    }

    protected void onPause() {
        if (getReactNativeHost().hasInstance()) getReactInstanceManager().onHostPause(activity);
    }

    protected void onDestroy() {
        if (getReactNativeHost().hasInstance()) getReactInstanceManager().onHostDestroy(activity);
    }

    protected boolean onBackPressed() {
        return getReactNativeHost().hasInstance() && getReactInstanceManager().onBackPressed();
    }

    protected void onNewIntent(Intent intent) {
        if (getReactNativeHost().hasInstance()) getReactInstanceManager().onNewIntent(intent);
    }

    protected ReactNativeHost getReactNativeHost() {
        return ((ReactApplication) activity.getApplication()).getReactNativeHost();
    }

    public ReactInstanceManager getReactInstanceManager() {
        return getReactNativeHost().getReactInstanceManager();
    }
}
