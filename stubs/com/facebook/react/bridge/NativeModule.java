// Stand-in for React Native (com.facebook.react), whose JS engine cannot run here: see README.md.
package com.facebook.react.bridge;

/** A native module, known to JS by its name. */
public interface NativeModule {
    String getName();
}
