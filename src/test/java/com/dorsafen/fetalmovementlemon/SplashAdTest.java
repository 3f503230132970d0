/*
 * Drives HomeActivity's splash-ad flow under Robolectric against the local ad SDK, steering it
 * through the strategy JSON and the counters kept in the react-native shared preferences. A
 * typical test writes preferences, builds the activity, idles so the posted ad load answers, then
 * taps the Ad or Skip views. It then checks when React Native starts, the view tree, the stored
 * counters and the events JS drains through SplashAdEventModule.
 */
package com.dorsafen.fetalmovementlemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.mediation.init.MediationPrivacyConfig;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.dorsafen.fetalmovementlemon.splash.SplashAdEventModule;
import com.dorsafen.fetalmovementlemon.splash.SplashStrategy;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SplashAdTest extends AppTest {
    private SharedPreferences prefs() {
        return app.getSharedPreferences("react-native", 0);
    }

    /** Writes the strategy as JS does, then starts HomeActivity and lets the ad load. */
    private ActivityController<HomeActivity> start(String strategy) {
        // commit rather than apply, so the strategy is written synchronously before the activity
        // reads it during setup.
        prefs().edit().putString("ad_splash_strategy", strategy).commit();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        // The ad SDK answers loads through a posted main-looper message, so without this idle no
        // ad would be drawn yet.
        idle(100);
        return controller;
    }

    private int reactStarts() {
        return jsCalls("runApplication").size();
    }

    private WritableArray pendingEvents() {
        // Each call drains the module's queue; a second call straight after returns an empty
        // array, as jsGetsEachEventOnceWithItsData checks.
        return (WritableArray) js(reactContext().getNativeModule(SplashAdEventModule.class)::getPendingSplashAdEvents);
    }

    /**
     * Joins each event's type with single spaces, e.g. "splash_ad_exposed splash_ad_dismissed";
     * trim drops the trailing space.
     */
    private String types(WritableArray events) {
        StringBuilder types = new StringBuilder();
        for (Object event : events) types.append(((WritableMap) event).getString("type")).append(' ');
        return types.toString().trim();
    }

    @Test
    public void coldStartShowsTheAdAboveTheBrandingBarAndSkipLoadsReactNative() {
        HomeActivity home = start("{\"show\":true}").get();
        View ad = text(home, "Ad");
        assertNotNull(ad);
        assertNotNull(text(home, app.getString(R.string.app_name)));
        assertNotNull(text(home, app.getString(R.string.app_slogan)));
        assertNotNull(text(home, app.getString(R.string.vip_remove_ad)));
        View bar = (View) home.findViewById(R.id.fl_ad_buttons).getParent();
        float density = app.getResources().getDisplayMetrics().density;
        // The branding bar is the parent of fl_ad_buttons and is 80dp tall; at density 2.0 that is
        // 160 px.
        assertEquals((int) (80 * density), bar.getHeight());
        // The ad block's bottom edge meets the bar's top edge, so the ad sits directly above the
        // bar.
        assertEquals(bar.getTop(), ((View) ad.getParent()).getBottom());
        // A shown ad raises today's count from 0 to 1, stores today's date as yyyyMMdd and records
        // a positive last-show time.
        assertEquals(1, prefs().getInt("ad_splash_today_count", 0));
        assertEquals(new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date()),
                prefs().getString("ad_splash_today_date", null));
        assertTrue(prefs().getLong("ad_last_show_time", 0) > 0);
        assertEquals(0, reactStarts());

        text(home, "Skip").performClick();
        assertEquals(1, reactStarts());
        assertNull(text(home, "Ad"));
        assertSame(home, reactContext().getCurrentActivity());
    }

    @Test
    public void fullScreenAdFillsTheLaunchContainer() {
        HomeActivity home = start("{\"show\":true,\"fullScreen\":true}").get();
        ViewGroup container = home.findViewById(R.id.splash_container_csj);
        assertEquals(View.VISIBLE, container.getVisibility());
        // Ad's parent is the SDK's block, whose parent is the launch container itself.
        assertSame(container, text(home, "Ad").getParent().getParent());
        assertNull(home.findViewById(R.id.fl_ad_buttons));
        MediationPrivacyConfig privacy = TTAdSdk.getConfig().getCustomController().getMediationPrivacyConfig();
        assertFalse(privacy.isLimitPersonalAds());
        prefs().edit().putString("ad_personalized", "false").commit();
        // The same privacy object flips after the preference changes, so the flag is read on every
        // call rather than fixed at init.
        assertTrue(privacy.isLimitPersonalAds());
    }

    @Test
    public void noAdWhenOffOutOfHoursAtTheDailyCapOrRemovedByTheUser() {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        String today = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
        // Cases in order: switched off; a window starting next hour; a window ending at the
        // current hour, so the end hour is exclusive; a cap of 2 already met by today's stored
        // count; and the removal flag, set only before the last case.
        String[] strategies = {"{\"show\":false}", "{\"show\":true,\"startHour\":" + (hour + 1) + ",\"endHour\":25}",
                "{\"show\":true,\"endHour\":" + hour + "}", "{\"show\":true,\"maxPerDay\":2}", "{\"show\":true}"};
        prefs().edit().putString("ad_splash_today_date", today).putInt("ad_splash_today_count", 2).commit();
        for (int i = 0; i < strategies.length; i++) {
            if (i == strategies.length - 1) prefs().edit().putString("remove_splash_ad", "true").commit();
            prefs().edit().putString("ad_splash_strategy", strategies[i]).commit();
            Robolectric.buildActivity(HomeActivity.class).setup();
            // With no ad, React starts during setup itself, so the i-th activity brings the total
            // to i + 1 without idling.
            assertEquals(strategies[i], i + 1, reactStarts());
            idle(100);
            // An empty queue after idling means neither a no-fill nor an exposure event was
            // produced.
            assertEquals(0, pendingEvents().size());
        }
    }

    @Test
    public void noFillIsRecordedAndReactNativeLoadsAfterTheColdMinimum() {
        // Every load now fails with code 20001.
        TTAdSdk.setNoFill(true);
        start("{\"show\":true}");
        // Timeline: 100 ms in start plus 2500 ms is 2600 ms and React has not started; 500 ms more
        // gives 3100 ms and it has, so the cold-start wait after a no fill ends between the two.
        idle(2500);
        assertEquals(0, reactStarts());
        idle(500);
        assertEquals(1, reactStarts());
        WritableMap noFill = (WritableMap) pendingEvents().get(0);
        assertEquals("splash_ad_no_fill", noFill.getString("type"));
        WritableMap data = (WritableMap) noFill.get("data");
        assertEquals(20001, data.getInt("errorCode"));
        // 20001 is the SDK's ERROR_NO_FILL, passed through unchanged, and the launch is tagged
        // cold_start.
        assertEquals("cold_start", data.getString("launchType"));
    }

    @Test
    public void aClickedAdFinishesOnceTheWindowIsBackAndTheAdClosed() {
        ActivityController<HomeActivity> controller = start("{\"show\":true}");
        text(controller.get(), "Ad").performClick();
        controller.windowFocusChanged(false);
        // 100 ms in start plus 5000 ms passes the ad's 5000 ms countdown, so the ad closes here,
        // yet React stays off while the window lacks focus.
        idle(5000);
        assertEquals(0, reactStarts());
        // Regaining focus after the close is what starts React, synchronously.
        controller.windowFocusChanged(true);
        assertEquals(1, reactStarts());
        assertEquals("splash_ad_exposed splash_ad_clicked splash_ad_dismissed", types(pendingEvents()));
    }

    @Test
    public void vipButtonRecordsItsEventStampsTheShowTimeAndFinishes() {
        HomeActivity home = start("{\"show\":true}").get();
        // Cleared so the assertion below proves the VIP tap itself stamps the time.
        prefs().edit().remove("ad_last_show_time").commit();
        text(home, app.getString(R.string.vip_remove_ad)).performClick();
        assertTrue(prefs().getLong("ad_last_show_time", 0) > 0);
        assertEquals(1, reactStarts());
        WritableArray events = pendingEvents();
        assertEquals("splash_ad_exposed splash_ad_vip_click", types(events));
        assertEquals("cold_start", ((WritableMap) ((WritableMap) events.get(1)).get("data")).getString("launchType"));
    }

    @Test
    public void jsGetsEachEventOnceWithItsData() {
        HomeActivity home = start("{\"show\":true}").get();
        text(home, "Skip").performClick();
        WritableArray events = pendingEvents();
        assertEquals("splash_ad_exposed splash_ad_dismissed", types(events));
        WritableMap exposed = (WritableMap) events.get(0);
        assertTrue(exposed.getDouble("timestamp") > 0);
        WritableMap data = (WritableMap) exposed.get("data");
        assertEquals("csj", data.getString("provider"));
        assertEquals("cold_start", data.getString("launchType"));
        // closeType 1 is the SDK's CLOSE_TYPE_SKIP.
        assertEquals(1, ((WritableMap) ((WritableMap) events.get(1)).get("data")).getInt("closeType"));
        assertEquals(0, pendingEvents().size());
    }

    @Test
    public void hotStartShowsTheAdOverTheRunningAppPastTheThresholdAndInterval() {
        ActivityController<HomeActivity> controller = start(
                "{\"show\":true,\"showOnHotStart\":true,\"hotStartMinBackgroundSeconds\":60}");
        HomeActivity home = controller.get();
        text(home, "Skip").performClick();
        // Drains the cold-start events so later reads see only the hot-start ones.
        pendingEvents();
        ViewGroup content = home.findViewById(android.R.id.content);

        controller.pause().stop();
        // 59 s in the background is under the 60 s threshold, so returning shows nothing and
        // content keeps only the app's own view.
        idle(59_000);
        controller.restart().resume();
        idle(100);
        assertEquals(1, content.getChildCount());

        controller.pause().stop();
        // 61 s passes the threshold; on restart, before resume, the overlay holding launch_window
        // is added as content's second child.
        idle(61_000);
        controller.restart();
        assertEquals(2, content.getChildCount());
        assertNotNull(content.getChildAt(1).findViewById(R.id.launch_window));
        controller.resume();
        // After resume and an idle the ad loads into the overlay, and JS is told once through an
        // emit of SplashAdEventAvailable.
        idle(100);
        assertNotNull(text(home, "Ad"));
        assertEquals(1, jsCalls("emit").size());
        assertEquals("SplashAdEventAvailable", jsCalls("emit").get(0).get(1));
        text(home, "Skip").performClick();
        // Skip removes the overlay and reuses the running React app, so runApplication still
        // counts 1.
        assertEquals(1, content.getChildCount());
        assertEquals(1, reactStarts());
        assertEquals("hot_start", ((WritableMap) ((WritableMap) pendingEvents().get(0)).get("data")).getString("launchType"));

        // A 3600 s minimum interval since the last show, which was moments ago, blocks the next
        // hot start even after 61 s away.
        prefs().edit().putString("ad_splash_strategy", "{\"show\":true,\"showOnHotStart\":true,"
                + "\"hotStartMinBackgroundSeconds\":60,\"hotStartMinIntervalSeconds\":3600}").commit();
        controller.pause().stop();
        idle(61_000);
        controller.restart().resume();
        idle(100);
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void gdtDownloadIntentIsForwardedAndReactNativeLoadsWithoutAnAd() {
        prefs().edit().putString("ad_splash_strategy", "{\"show\":true}").commit();
        // A start with the GDT download action is handed to DownloadService as a service start,
        // keeping the action and GDT_APPID.
        Intent download = new Intent("com.qq.e.download").putExtra("GDT_APPID", "1105");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, download).setup().get();
        Intent forwarded = shadowOf(app).getNextStartedService();
        assertEquals("com.qq.e.comm.DownloadService", startedClass(forwarded));
        assertEquals("com.qq.e.download", forwarded.getAction());
        assertEquals("1105", forwarded.getStringExtra("GDT_APPID"));
        // React starts during setup without idling, and no ad appears afterwards.
        assertEquals(1, reactStarts());
        idle(100);
        assertNull(text(home, "Ad"));
    }

    @Test
    public void strategyFallsBackToItsDefaults() {
        // A null string gives the defaults: no ad, and a 600 s hot-start background threshold.
        SplashStrategy none = SplashStrategy.fromJson(null);
        assertFalse(none.show);
        assertEquals(600, none.hotStartMinBackgroundSeconds);
        SplashStrategy partial = SplashStrategy.fromJson(
                "{\"show\":true,\"hotStartMinBackgroundSeconds\":0,\"hotStartMinIntervalSeconds\":-5}");
        assertTrue(partial.show);
        assertEquals(0, partial.startHour);
        assertEquals(24, partial.endHour);
        assertEquals(Integer.MAX_VALUE, partial.maxPerDay);
        // A zero background threshold falls back to 600, while a negative interval of -5 is kept
        // as given.
        assertEquals(600, partial.hotStartMinBackgroundSeconds);
        assertEquals(-5, partial.hotStartMinIntervalSeconds);
        // Unparseable JSON yields show false rather than an exception.
        assertFalse(SplashStrategy.fromJson("{not json").show);
    }

    @Test
    public void backgroundTimeLeavesOutExclusionSpans() {
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        BackgroundTimingExclusionRegistry registry = BackgroundTimingExclusionRegistry.getInstance();
        controller.pause().stop();
        idle(10_000);
        // Timeline from stop: 0 to 10 s counted; a covers 10 to 20 s; b starts at 20 s and ends at
        // 30 s; 30 to 50 s counted. The excluded union is 10 to 30 s, so 50 - 20 = 30 s.
        registry.beginExclusion("a");
        idle(10_000);
        registry.beginExclusion("b");
        registry.endExclusion("a");
        idle(10_000);
        registry.endExclusion("b");
        idle(20_000);
        assertEquals(30, AppForegroundTracker.getInstance().getBackgroundSecondsFor(controller.get()));
        controller.restart();
        // The value still reads 30 after restart; only resume resets it to -1.
        assertEquals(30, AppForegroundTracker.getInstance().getBackgroundSecondsFor(controller.get()));
        controller.resume();
        assertEquals(-1, AppForegroundTracker.getInstance().getBackgroundSecondsFor(controller.get()));
    }
}
