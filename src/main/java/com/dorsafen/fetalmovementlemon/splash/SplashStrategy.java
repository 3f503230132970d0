/*
 * Splash display settings parsed from JSON. The defaults are: not shown, hours 0 to 24, no daily
 * cap, not full screen, no hot-start display, 600 seconds in the background and a 0-second
 * interval. Each key that is missing keeps its default. If the JSONObject constructor throws, the
 * exception is swallowed and every field keeps its default.
 */
package com.dorsafen.fetalmovementlemon.splash;

import org.json.JSONObject;

public class SplashStrategy {
    /**
     * 10 * 60 = 600 seconds, or ten minutes.
     */
    public static final int DEFAULT_HOT_START_MIN_BACKGROUND_SECONDS = 10 * 60;

    public boolean show = false;
    public int startHour = 0;
    public int endHour = 24;
    /**
     * Integer.MAX_VALUE stands for no daily limit.
     */
    public int maxPerDay = Integer.MAX_VALUE;
    public boolean fullScreen = false;  // 是否全屏显示
    public boolean showOnHotStart = false;
    public int hotStartMinBackgroundSeconds = DEFAULT_HOT_START_MIN_BACKGROUND_SECONDS;
    public int hotStartMinIntervalSeconds = 0;

    /**
     * Never returns null; callers always get a strategy object.
     */
    public static SplashStrategy fromJson(String json) {
        SplashStrategy s = new SplashStrategy();
        try {
            JSONObject obj = new JSONObject(json);
            s.show = obj.optBoolean("show", s.show);
            s.startHour = obj.optInt("startHour", s.startHour);
            s.endHour = obj.optInt("endHour", s.endHour);
            s.maxPerDay = obj.optInt("maxPerDay", s.maxPerDay);
            s.fullScreen = obj.optBoolean("fullScreen", s.fullScreen);
            s.showOnHotStart = obj.optBoolean("showOnHotStart", s.showOnHotStart);
            int hotStartBackground = obj.optInt(
                    "hotStartMinBackgroundSeconds",
                    DEFAULT_HOT_START_MIN_BACKGROUND_SECONDS
            );
            // A value of zero or less falls back to the default: 0 or -5 becomes 600, while 30
            // stays 30. The other fields are taken without range checks.
            s.hotStartMinBackgroundSeconds = hotStartBackground > 0
                    ? hotStartBackground
                    : DEFAULT_HOT_START_MIN_BACKGROUND_SECONDS;
            s.hotStartMinIntervalSeconds = obj.optInt("hotStartMinIntervalSeconds", s.hotStartMinIntervalSeconds);
        } catch (Exception ignored) {}
        return s;
    }
}
