/*
 * Gives React Native the app's two native modules, each built on the ReactApplicationContext it is
 * handed, and no view managers. MainApplication lists this package in its host, so both modules
 * exist once a React context is created.
 */
package com.dorsafen.fetalmovementlemon;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.dorsafen.fetal_move_overlay.FetalMoveOverlayModule;
import com.dorsafen.fetalmovementlemon.splash.SplashAdEventModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers the app's own native modules: the floating counter and the splash-ad events.
 */
public class FetalMovementLemonPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.asList(
                new FetalMoveOverlayModule(reactContext),
                new SplashAdEventModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
