// Stand-in for React Native (com.facebook.react), whose JS engine cannot run here: see README.md.
package com.facebook.react.uimanager;

/** A native view type that JS can place; this app registers none. */
public abstract class ViewManager {
}
