/*
 * Holds one splash ad event: a type string, the time it was created in epoch milliseconds, and a
 * parameter map. The time is taken when the object is constructed, not when the event is sent.
 */
package com.dorsafen.fetalmovementlemon.splash;

import java.util.HashMap;
import java.util.Map;

/**
 * 开屏广告事件模型
 */
public class SplashAdEvent {
    /**
     * These are the known values for type, but the constructor accepts any string.
     */
    public static final String TYPE_EXPOSED = "splash_ad_exposed";
    public static final String TYPE_CLICKED = "splash_ad_clicked";
    public static final String TYPE_DISMISSED = "splash_ad_dismissed";
    public static final String TYPE_NO_FILL = "splash_ad_no_fill";
    public static final String TYPE_VIP_CLICK = "splash_ad_vip_click";

    private final String type;
    private final long timestamp;
    private final Map<String, Object> params;

    public SplashAdEvent(String type, Map<String, Object> params) {
        this.type = type;
        // Set on construction, so the recorded time is when the manager created the event.
        this.timestamp = System.currentTimeMillis();
        // A null map becomes an empty HashMap, so getParams never returns null. A non-null map is
        // stored as passed, not copied.
        this.params = params != null ? params : new HashMap<>();
    }

    public String getType() {
        return type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
