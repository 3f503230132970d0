// Stand-in for React Native (com.facebook.react), whose JS engine cannot run here: see README.md.
package com.facebook.react.bridge;

/** A JS module whose methods native code calls through ReactContext.getJSModule. */
public interface JavaScriptModule {
}
