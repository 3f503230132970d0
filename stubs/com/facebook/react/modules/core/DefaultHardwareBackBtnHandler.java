// Stand-in for React Native (com.facebook.react), whose JS engine cannot run here: see README.md.
package com.facebook.react.modules.core;

/** What the back button does once JS has let it through. */
public interface DefaultHardwareBackBtnHandler {
    void invokeDefaultOnBackPressed();
}
