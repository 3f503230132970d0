// Stand-in for React Native (com.facebook.react), whose JS engine cannot run here: see README.md.
package com.facebook.react;

/** An Application that owns the React Native host. */
public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
