// Stand-in for React Native (com.facebook.react), whose JS engine cannot run here: see README.md.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The context of a running React instance: its native modules, the activity it shows in, and,
 * standing in for the JS engine, the list of calls native code made into JS.
 */
public class ReactContext extends ContextWrapper {
    private final List<NativeModule> nativeModules = new ArrayList<>();
    private final List<List<Object>> jsCalls = new ArrayList<>();
    private boolean catalystInstanceActive;
    private Activity currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    /** Called by the instance manager once it has made the modules of every package. */
    public void initializeWithInstance(List<NativeModule> modules) {
        nativeModules.addAll(modules);
        catalystInstanceActive = true;
    }

    public boolean hasActiveCatalystInstance() {
        return catalystInstanceActive;
    }

    public <T extends NativeModule> T getNativeModule(Class<T> moduleInterface) {
        for (NativeModule module : nativeModules) {
            if (moduleInterface.isInstance(module)) return moduleInterface.cast(module);
        }
        return null;
    }

    /** A JS module whose every method call is kept, as [method name, arguments...]. */
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(),
                new Class<?>[]{jsInterface}, (proxy, method, args) -> {
                    callJS(method.getName(), args == null ? new Object[0] : args);
                    return null;
                }));
    }

    public void callJS(String name, Object... args) {
        List<Object> call = new ArrayList<>();
        call.add(name);
        call.addAll(Arrays.asList(args));
        jsCalls.add(call);
    }

    /** What native code sent to JS, oldest first. */
    public List<List<Object>> getJSCalls() {
        return jsCalls;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    public void onHostDestroy() {
        currentActivity = null;
    }
}
