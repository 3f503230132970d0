/*
 * Decides whether a CSJ splash ad may run on a cold start or after a long enough background stay,
 * then drives the SDK from init and start through load, render, display and close, and removes its
 * views afterwards. The gates read a JSON strategy plus a daily count and last-show time from one
 * shared preferences file, and showing an ad writes those counters back. Each flow takes a fresh
 * value of flowToken; every async callback compares the token it captured and flowActive, so late
 * callbacks from an older or destroyed flow do nothing. completeFlow ends an active flow once: it
 * clears focus tracking, pending handler messages and owned views, then runs the completion. After
 * a click, finishing waits for the host window to lose and regain focus, with a timed fallback.
 */
package com.dorsafen.fetalmovementlemon.splash;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.CSJAdError;
import com.bytedance.sdk.openadsdk.CSJSplashAd;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;
import com.bytedance.sdk.openadsdk.mediation.init.MediationPrivacyConfig;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.dorsafen.fetalmovementlemon.HomeActivity;
import com.dorsafen.fetalmovementlemon.R;
import com.dorsafen.fetalmovementlemon.ad.AdProviderConfig;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Coordinates cold starts and time-based hot starts with the CSJ SDK.
 */
public final class SplashAdCoordinator {

    /**
     * Chooses the timeouts and the failure delay, and decides whether the launch view is inflated
     * and owned here (hot) or taken from the existing layout (cold).
     */
    private enum LaunchType {
        COLD_START,
        HOT_START
    }

    /**
     * Cold-start failures keep the launch screen up until at least this long after the ad request
     * began; hot starts use no minimum.
     */
    private static final long COLD_MIN_SPLASH_MS = 3000;
    /**
     * After a clicked ad closes, finish at this point only if the activity window has focus by
     * then.
     */
    private static final long AD_CLICK_FALLBACK_MS = 5000;

    private static final String TAG = "SplashAdCoordinator";

    /**
     * The strategy key holds JSON that SplashStrategy.fromJson parses; the date, count and
     * last-show keys are both read and written by this class.
     */
    private static final String RN_PREFS = "react-native";
    private static final String SPLASH_STRATEGY_KEY = "ad_splash_strategy";
    private static final String SPLASH_TODAY_DATE_KEY = "ad_splash_today_date";
    private static final String SPLASH_TODAY_COUNT_KEY = "ad_splash_today_count";
    /**
     * Written on exposure and on the VIP button; hot starts measure their minimum interval from
     * it.
     */
    private static final String SPLASH_LAST_SHOW_TIME_KEY = "ad_last_show_time";

    /**
     * Each value is used twice: for this class's own startup timeout and as the timeout argument
     * passed to loadSplashAd.
     */
    private static final int COLD_LOAD_TIMEOUT_MS = 5000;
    private static final int HOT_LOAD_TIMEOUT_MS = 5000;

    private final HomeActivity activity;
    /**
     * Main-looper handler for timeouts and delayed finishes; completeFlow and destroy drop every
     * message on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set after TTAdSdk.init succeeds, so init runs at most once per coordinator.
     */
    private boolean sdkInitialized;
    /**
     * Set from the start success callback; later flows then skip TTAdSdk.start and load directly.
     */
    private boolean sdkStarted;
    /**
     * flowActive is true only while a flow runs; flowFinished stays true after completeFlow so
     * repeated finish calls do nothing.
     */
    private boolean flowActive;
    private boolean flowFinished;
    private boolean adRendered;
    private boolean adClicked;
    /**
     * Bumped for each started flow and by destroy; callbacks that captured an older value return
     * early.
     */
    private long flowToken;
    private LaunchType launchType;
    private Runnable completion;
    /**
     * Either the inflated hot-start view or the cold-start launch_window; ownsLaunchHostView
     * decides whether the whole host or only the ad overlay is removed at the end.
     */
    private View launchHostView;
    private boolean ownsLaunchHostView;
    /**
     * Derived from the strategy's fullScreen flag; true reserves an 80dp branding strip under the
     * ad.
     */
    private boolean showBottomBranding;
    private CSJSplashAd splashAd;
    /**
     * The container or overlay holding the ad, removed on finish when the host itself is not
     * owned.
     */
    private View adOverlayView;
    /**
     * Start of the SDK load request, used to compute the cold-start minimum display delay.
     */
    private long adLoadStartedAtMs;
    /**
     * True after CSJ reports a click and the host window has lost focus.
     * Regaining focus afterwards is the signal to clear the finished splash layers.
     */
    private boolean hostWindowLostFocusAfterClick;
    /**
     * Only becomes true after a loss of focus following the click, so focus that was never lost
     * doesn't count as a return.
     */
    private boolean hostWindowRegainedFocusAfterClick;
    /**
     * Set when the ad closes after a click; the focus listener or the fallback then completes the
     * flow.
     */
    private boolean pendingClickedFinish;
    private boolean windowFocusListenerRegistered;
    /**
     * Once a click has happened, focus loss and regain are recorded in order; if the close already
     * arrived, regaining focus finishes at once, otherwise waitForHostWindowFocus sees the regain
     * flag when the close comes and finishes immediately.
     */
    private final ViewTreeObserver.OnWindowFocusChangeListener windowFocusListener =
            hasFocus -> {
                if (!adClicked) return;
                if (!hasFocus) {
                    hostWindowLostFocusAfterClick = true;
                    return;
                }
                if (hostWindowLostFocusAfterClick) {
                    hostWindowRegainedFocusAfterClick = true;
                }
                if (pendingClickedFinish && hostWindowRegainedFocusAfterClick) {
                    completeFlow();
                }
            };

    public SplashAdCoordinator(HomeActivity activity) {
        this.activity = activity;
    }

    /**
     * The completion runs once, either right away when the gates refuse or when completeFlow ends
     * the flow.
     */
    public void startColdStartFlow(Runnable completion) {
        startFlow(LaunchType.COLD_START, completion);
    }

    /**
     * 条件满足时，在 onResume 之前预先添加启动视图，避免亮屏时先显示旧的页面内容。
     */
    public void prepareHotStartHost(long backgroundDurationSeconds) {
        // Skips when a flow is running or a host is already attached, so repeated calls don't
        // stack another launch view.
        if (flowActive || launchHostView != null) {
            return;
        }
        SplashStrategy strategy = readStrategy();
        if (backgroundDurationSeconds < strategy.hotStartMinBackgroundSeconds) {
            return;
        }
        if (!shouldShowSplashAd(LaunchType.HOT_START)) {
            return;
        }
        // launchType must be set first so prepareLaunchHost inflates and owns the view; startFlow
        // later reuses it because launchHostView is then non-null.
        launchType = LaunchType.HOT_START;
        prepareLaunchHost();
        Log.d(TAG, "hot-start launch host prepared before onResume: background=" + backgroundDurationSeconds + "s");
    }

    /**
     * Starts a hot-start flow only when the app stayed in the background at
     * least as long as the strategy threshold.
     */
    public void maybeStartHotStartFlow(long backgroundDurationSeconds) {
        if (flowActive) return;
        SplashStrategy strategy = readStrategy();
        // startFlow doesn't check background duration, so the threshold is tested here.
        if (backgroundDurationSeconds < strategy.hotStartMinBackgroundSeconds) {
            Log.d(TAG, "hot start skipped: background=" + backgroundDurationSeconds
                    + "s threshold=" + strategy.hotStartMinBackgroundSeconds + "s");
            return;
        }
        // Hot starts pass no completion, so finishing only removes views.
        startFlow(LaunchType.HOT_START, null);
    }

    public boolean isAdFlowActive() {
        return flowActive;
    }

    private void startFlow(LaunchType requestedType, Runnable requestedCompletion) {
        if (flowActive) return;

        // Per-flow state is reset before gating so finishWithoutStartingFlow and the new flow
        // never see values from the previous one.
        launchType = requestedType;
        completion = requestedCompletion;
        flowFinished = false;
        adRendered = false;
        adClicked = false;
        pendingClickedFinish = false;
        hostWindowLostFocusAfterClick = false;
        hostWindowRegainedFocusAfterClick = false;

        if (!shouldShowSplashAd(requestedType)) {
            finishWithoutStartingFlow();
            return;
        }

        flowActive = true;
        // The token is captured by every callback started below.
        final long token = ++flowToken;
        if (launchHostView == null) {
            prepareLaunchHost();
        }
        // Startup timeout that fires only if nothing has rendered yet; completeFlow removes it
        // once the flow ends by any other path.
        handler.postDelayed(() -> {
            if (token != flowToken || !flowActive || flowFinished || adRendered) return;
            recordNoFill(-2, "Splash startup timeout");
            completeFlow();
        }, requestedType == LaunchType.COLD_START
                ? COLD_LOAD_TIMEOUT_MS
                : HOT_LOAD_TIMEOUT_MS);
        startAdSdk(token);
    }

    /**
     * Removes a host inflated by prepareHotStartHost and runs the completion without touching flow
     * flags, since flowActive was never set.
     */
    private void finishWithoutStartingFlow() {
        removeOwnedViews();
        Runnable done = completion;
        completion = null;
        if (done != null) done.run();
    }

    private boolean shouldShowSplashAd(LaunchType requestedType) {
        if (isSplashAdDisabledByUser()) {
            Log.d(TAG, "skip: user disabled splash ad");
            return false;
        }

        SplashStrategy strategy = readStrategy();
        if (!strategy.show) return false;

        // The window is half-open: with startHour 8 and endHour 22, hour 8 passes and hour 22 is
        // refused.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        if (hour < strategy.startHour || hour >= strategy.endHour) return false;

        SharedPreferences prefs = prefs();
        // A maxPerDay of zero or below means no daily cap.
        if (strategy.maxPerDay > 0) {
            String today = todayString();
            String savedDate = prefs.getString(SPLASH_TODAY_DATE_KEY, "");
            // A saved date other than today counts as zero, so the cap resets at local midnight;
            // with maxPerDay 3 and count 3 today the ad is refused.
            int count = today.equals(savedDate) ? prefs.getInt(SPLASH_TODAY_COUNT_KEY, 0) : 0;
            if (count >= strategy.maxPerDay) return false;
        }

        if (requestedType == LaunchType.HOT_START) {
            if (!strategy.showOnHotStart) return false;
            if (strategy.hotStartMinIntervalSeconds > 0) {
                long lastShowTime = prefs.getLong(SPLASH_LAST_SHOW_TIME_KEY, 0);
                long elapsedMs = System.currentTimeMillis() - lastShowTime;
                // A stored time of zero means no earlier show, so the first hot start passes; with
                // a 600s interval and a show 300s ago, 300000 < 600000 and it is refused.
                if (lastShowTime > 0 && elapsedMs < strategy.hotStartMinIntervalSeconds * 1000L) {
                    return false;
                }
            }
        }

        return true;
    }

    private boolean isSplashAdDisabledByUser() {
        try {
            // Only the exact string true disables the ad; any other value or a read failure keeps
            // ads on.
            return "true".equals(prefs().getString("remove_splash_ad", "false"));
        } catch (Exception error) {
            Log.e(TAG, "read remove_splash_ad failed", error);
            return false;
        }
    }

    private SplashStrategy readStrategy() {
        // The strategy is parsed anew on each call, so a changed stored JSON applies at the next
        // check.
        return SplashStrategy.fromJson(prefs().getString(SPLASH_STRATEGY_KEY, null));
    }

    private SharedPreferences prefs() {
        return activity.getApplicationContext().getSharedPreferences(RN_PREFS, Context.MODE_PRIVATE);
    }

    private void startAdSdk(final long token) {
        try {
            initSdkIfNeeded();
            // With the SDK already started, the load runs synchronously on the calling thread.
            if (sdkStarted) {
                loadAndShowSplashAd(token);
                return;
            }
            TTAdSdk.start(new TTAdSdk.Callback() {
                @Override
                public void success() {
                    sdkStarted = true;
                    // Flow work is posted with runOnUiThread, where the rest of the flow state is
                    // handled, and the token check drops results for a replaced or finished flow.
                    activity.runOnUiThread(() -> {
                        if (token == flowToken && flowActive) loadAndShowSplashAd(token);
                    });
                }

                @Override
                public void fail(int code, String msg) {
                    activity.runOnUiThread(() -> {
                        if (token != flowToken || !flowActive) return;
                        recordNoFill(code, msg);
                        completeFlow();
                    });
                }
            });
        } catch (Exception error) {
            // Also catches the empty app id exception from initSdkIfNeeded, turning it into a
            // no-fill and a finished flow.
            Log.e(TAG, "start SDK failed", error);
            recordNoFill(-3, error.getMessage());
            completeFlow();
        }
    }

    private synchronized void initSdkIfNeeded() {
        // Synchronized with a flag check, so concurrent callers can't init twice; the privacy
        // settings are applied before init reads them.
        if (sdkInitialized) return;
        String appId = AdProviderConfig.CSJ_APP_ID;
        if (TextUtils.isEmpty(appId)) {
            throw new IllegalStateException("CSJ appId is empty");
        }
        applyOptionalAdnPrivacySettings();
        TTAdSdk.init(activity.getApplicationContext(), new TTAdConfig.Builder()
                .appId(appId)
                .appName(activity.getString(R.string.app_name))
                .useMediation(true)
                .supportMultiProcess(false)
                .debug(false)
                .customController(createPrivacyController())
                .build());
        sdkInitialized = true;
    }

    /**
     * Turns off collection settings in optional ad network libraries by reflection, so the app
     * works whether or not those libraries are bundled.
     */
    private void applyOptionalAdnPrivacySettings() {
        invokeOptionalBooleanSetting(
                "com.qq.e.comm.managers.setting.GlobalSetting",
                "setEnableCollectAppInstallStatus",
                false);
        invokeOptionalBooleanSetting(
                "com.baidu.mobads.sdk.api.MobadsPermissionSettings",
                "setPermissionAppList",
                false);
        invokeOptionalBooleanSetting(
                "com.baidu.mobads.sdk.api.MobadsPermissionSettings",
                "setPermissionReadDeviceID",
                false);
    }

    /**
     * Calls a static one-boolean method; a missing class is logged at debug level, any other
     * failure as a warning, and nothing is thrown.
     */
    private void invokeOptionalBooleanSetting(String className, String methodName, boolean enabled) {
        try {
            Class<?> clazz = Class.forName(className);
            Method method = clazz.getMethod(methodName, boolean.class);
            method.invoke(null, enabled);
        } catch (ClassNotFoundException error) {
            Log.d(TAG, "optional ADN privacy class unavailable: " + className);
        } catch (Exception error) {
            Log.w(TAG, "apply optional ADN privacy setting failed: " + className + "." + methodName, error);
        }
    }

    private TTCustomController createPrivacyController() {
        return new TTCustomController() {
            @Override
            public boolean isCanUseLocation() {
                return true;
            }

            @Override
            public boolean isCanUsePhoneState() {
                return false;
            }

            @Override
            public boolean isCanUseWriteExternal() {
                return false;
            }

            @Override
            public boolean isCanUseAndroidId() {
                return true;
            }

            @Override
            public boolean isCanUseWifiState() {
                return true;
            }

            @Override
            public boolean alist() {
                return false;
            }

            @Override
            public MediationPrivacyConfig getMediationPrivacyConfig() {
                return new MediationPrivacyConfig() {
                    @Override
                    public boolean isLimitPersonalAds() {
                        // Personalised ads are limited only when the stored value is exactly
                        // false; a missing key leaves them unlimited, and the value is read each
                        // time the SDK asks.
                        return "false".equals(prefs().getString("ad_personalized", null));
                    }

                    @Override
                    public boolean isProgrammaticRecommend() {
                        return true;
                    }
                };
            }
        };
    }

    private void prepareLaunchHost() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Only hot starts inflate their own host; cold starts reuse the launch window already in
        // the layout.
        ownsLaunchHostView = launchType == LaunchType.HOT_START;
        if (ownsLaunchHostView) {
            launchHostView = LayoutInflater.from(activity).inflate(R.layout.launch_screen, content, false);
            content.addView(launchHostView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            // findViewById returns null when the layout lacks this id; createAdContainer then
            // throws and the flow ends as a no-fill.
            launchHostView = activity.findViewById(R.id.launch_window);
        }
    }

    private void loadAndShowSplashAd(final long token) {
        if (token != flowToken || !flowActive || flowFinished) return;
        try {
            SplashStrategy strategy = readStrategy();
            showBottomBranding = !strategy.fullScreen;
            final View content = activity.findViewById(android.R.id.content);
            if (content == null) throw new IllegalStateException("window content unavailable");
            // Before the first layout pass the size is zero; posting defers the request, and
            // requestSplashAd checks again and fails the flow if the view is still not laid out.
            if (content.getWidth() <= 0 || content.getHeight() <= 0) {
                content.post(() -> requestSplashAd(token, content));
            } else {
                requestSplashAd(token, content);
            }
        } catch (Exception error) {
            Log.e(TAG, "show splash failed", error);
            recordNoFill(-4, error.getMessage());
            completeFlow();
        }
    }

    private void requestSplashAd(final long token, View content) {
        if (token != flowToken || !flowActive || flowFinished) return;
        try {
            int hostWidthPx = content.getWidth();
            int hostHeightPx = content.getHeight();
            if (hostWidthPx <= 0 || hostHeightPx <= 0) {
                throw new IllegalStateException("window content is not laid out");
            }

            // CSJ accepted sizes are measured in dp. Split mode reserves a 80dp
            // bottom branding area whose pixel height must be converted by the
            // device density, then removed from the host-computed pixel height.
            float density = activity.getResources().getDisplayMetrics().density;
            // Example at density 3 with a 1080x2340px host: branding is 240px, the ad gets 2100px,
            // so the accepted size is 360x700dp.
            int brandingHeightPx = showBottomBranding ? dpToPx(80) : 0;
            int adHeightPx = hostHeightPx - brandingHeightPx;
            // Math.max keeps both sizes at least 1dp even if branding exceeds the host height.
            float adWidthDp = Math.max(1f, hostWidthPx / density);
            float adHeightDp = Math.max(1f, adHeightPx / density);
            Log.d(TAG, "request splash express size="
                    + adWidthDp + "x" + adHeightDp + "dp, host="
                    + hostWidthPx + "x" + hostHeightPx + "px, branding="
                    + brandingHeightPx + "px");

            TTAdNative adNative = TTAdSdk.getAdManager().createAdNative(activity);
            adLoadStartedAtMs = System.currentTimeMillis();
            AdSlot slot = new AdSlot.Builder()
                    .setCodeId(AdProviderConfig.CSJ_SPLASH_SLOT_ID)
                    .setExpressViewAcceptedSize(adWidthDp, adHeightDp)
                    .build();
            adNative.loadSplashAd(slot, new TTAdNative.CSJSplashAdListener() {
                // Load success only logs; display waits for the render callback.
                @Override public void onSplashLoadSuccess(CSJSplashAd ad) {
                    Log.d(TAG, "splash load success");
                }

                @Override public void onSplashLoadFail(CSJAdError error) {
                    if (token != flowToken || !flowActive) return;
                    recordNoFill(error != null ? error.getCode() : -1,
                            error != null ? error.getMsg() : "load fail");
                    finishAfterFailureDelay();
                }

                @Override public void onSplashRenderSuccess(CSJSplashAd ad) {
                    if (token != flowToken || !flowActive) return;
                    // Marking rendered stops the startup timeout from ending the flow while the ad
                    // is shown.
                    adRendered = true;
                    splashAd = ad;
                    // The listener is installed before showSplashView so that display callbacks
                    // reach it.
                    installAdListener(ad, AdProviderConfig.CSJ_SPLASH_SLOT_ID);
                    try {
                        ad.showSplashView(createAdContainer());
                    } catch (Exception error) {
                        Log.e(TAG, "attach rendered splash failed", error);
                        recordNoFill(-4, error.getMessage());
                        completeFlow();
                    }
                }

                @Override public void onSplashRenderFail(CSJSplashAd ad, CSJAdError error) {
                    if (token != flowToken || !flowActive) return;
                    recordNoFill(error != null ? error.getCode() : -1,
                            error != null ? error.getMsg() : "render fail");
                    // Failures go through the delayed finish so a cold launch screen doesn't
                    // vanish too quickly.
                    finishAfterFailureDelay();
                }
            }, launchType == LaunchType.COLD_START ? COLD_LOAD_TIMEOUT_MS : HOT_LOAD_TIMEOUT_MS);
        } catch (Exception error) {
            Log.e(TAG, "request splash failed", error);
            recordNoFill(-4, error.getMessage());
            completeFlow();
        }
    }

    private int dpToPx(int dp) {
        // The result is truncated: 80dp at density 2.625 gives 210px.
        return (int) (dp * activity.getResources().getDisplayMetrics().density);
    }

    private FrameLayout createAdContainer() {
        if (launchHostView == null) throw new IllegalStateException("launch host unavailable");
        // Full-screen mode reuses the container inside the launch host; split mode builds an
        // overlay with the ad above a branding strip.
        if (!showBottomBranding) {
            FrameLayout full = launchHostView.findViewById(R.id.splash_container_csj);
            if (full == null) throw new IllegalStateException("full-screen container unavailable");
            full.setVisibility(View.VISIBLE);
            full.setBackgroundColor(Color.WHITE);
            adOverlayView = full;
            return full;
        }

        if (!(launchHostView instanceof ViewGroup)) {
            throw new IllegalStateException("launch host is not a ViewGroup");
        }
        ViewGroup host = (ViewGroup) launchHostView;
        FrameLayout overlay = new FrameLayout(activity);
        overlay.setBackgroundColor(Color.WHITE);

        FrameLayout adContainer = new FrameLayout(activity);
        int bottomHeight = dpToPx(80);
        View bottom = LayoutInflater.from(activity)
                .inflate(R.layout.splash_ad_bottom, overlay, false);
        FrameLayout.LayoutParams bottomParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, bottomHeight);
        bottomParams.gravity = Gravity.BOTTOM;
        bottom.setLayoutParams(bottomParams);

        FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The bottom margin keeps the ad area clear of the branding strip, matching the height
        // subtracted in requestSplashAd.
        adParams.bottomMargin = bottomHeight;
        adContainer.setLayoutParams(adParams);

        configureBottomView(bottom);
        overlay.addView(adContainer);
        overlay.addView(bottom);
        host.addView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The overlay, not the ad container, is recorded so that removal takes the branding with
        // it.
        adOverlayView = overlay;
        return adContainer;
    }

    private void configureBottomView(View bottom) {
        TextView appName = bottom.findViewById(R.id.tv_app_name);
        TextView slogan = bottom.findViewById(R.id.tv_app_slogan);
        try {
            // Chinese locales get one font for the app name and others another; missing assets
            // only log a warning and keep the default typeface.
            String fontFile = "zh".equals(Locale.getDefault().getLanguage())
                    ? "AlibabaPuHuiTi-Medium.ttf" : "CBT2-Medium.ttf";
            if (appName != null) appName.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/" + fontFile));
            if (slogan != null) slogan.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/CBT2-Regular.ttf"));
        } catch (Exception error) {
            Log.w(TAG, "custom splash font unavailable", error);
        }

        FrameLayout buttons = bottom.findViewById(R.id.fl_ad_buttons);
        if (buttons != null) addVipButton(buttons);
    }

    private void addVipButton(FrameLayout buttons) {
        float density = activity.getResources().getDisplayMetrics().density;
        TextView vip = new TextView(activity);
        vip.setText(activity.getString(R.string.vip_remove_ad));
        vip.setTextColor(Color.WHITE);
        vip.setTextSize(12);
        vip.setGravity(Gravity.CENTER);
        int paddingX = (int) (10 * density);
        vip.setPadding(paddingX, 0, paddingX, 0);
        try {
            String fontFile = "zh".equals(Locale.getDefault().getLanguage())
                    ? "AlibabaPuHuiTi-Regular.ttf" : "CBT2-Medium.ttf";
            vip.setTypeface(Typeface.createFromAsset(activity.getAssets(), "fonts/" + fontFile));
        } catch (Exception error) {
            Log.w(TAG, "Puhui font unavailable for VIP button", error);
        }
        vip.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, (int) (25 * density)));
        GradientDrawable button = new GradientDrawable();
        button.setColor(0xFF9E9E9E);
        button.setCornerRadius(100f);
        vip.setBackground(button);
        vip.setOnClickListener(view -> onVipClick());
        buttons.addView(vip);
    }

    private void installAdListener(final CSJSplashAd ad, final String slotId) {
        ad.setSplashAdListener(new CSJSplashAd.SplashAdListener() {
            @Override
            public void onSplashAdShow(CSJSplashAd shownAd) {
                // Only an actual exposure counts toward maxPerDay and resets the last-show time.
                incrementTodaySplashCount();
                SplashAdEventManager.getInstance().recordEvent(SplashAdEvent.TYPE_EXPOSED, new HashMap<String, Object>() {
                    {
                        put("provider", "csj");
                        put("slotId", slotId);
                        // launchType is always set by startFlow before any ad is shown, so it is
                        // not null here.
                        put("launchType", launchType.name().toLowerCase(Locale.US));
                    }
                });
                if (ad.getMediationManager() != null && ad.getMediationManager().getShowEcpm() != null) {
                    MediationAdEcpmInfo ecpm = ad.getMediationManager().getShowEcpm();
                    Log.d(TAG, "ecpm=" + ecpm.getEcpm() + " adn=" + ecpm.getSdkName());
                }
            }

            @Override
            public void onSplashAdClick(CSJSplashAd clickedAd) {
                adClicked = true;
                // Focus flags are reset so only a focus loss after this click counts toward the
                // return.
                hostWindowLostFocusAfterClick = false;
                hostWindowRegainedFocusAfterClick = false;
                observeHostWindowFocus();
                SplashAdEventManager.getInstance().recordEvent(SplashAdEvent.TYPE_CLICKED, new HashMap<String, Object>() {
                    {
                        put("provider", "csj");
                        put("slotId", slotId);
                    }
                });
            }

            @Override
            public void onSplashAdClose(CSJSplashAd closedAd, int closeType) {
                SplashAdEventManager.getInstance().recordEvent(SplashAdEvent.TYPE_DISMISSED, new HashMap<String, Object>() {
                    {
                        put("clicked", adClicked);
                        put("provider", "csj");
                        put("closeType", closeType);
                    }
                });
                splashAd = null;
                // A clicked ad waits for the window to come back before finishing; an unclicked
                // one finishes right away.
                if (adClicked) {
                    waitForHostWindowFocus();
                } else {
                    completeFlow();
                }
            }
        });
    }

    private void onVipClick() {
        SplashAdEventManager.getInstance().recordEvent(SplashAdEvent.TYPE_VIP_CLICK, new HashMap<String, Object>() {
            {
                put("provider", "csj");
                put("launchType", launchType != null ? launchType.name().toLowerCase(Locale.US) : "unknown");
            }
        });
        // The last-show time is stamped so the hot-start interval applies, but the daily count
        // isn't changed.
        prefs().edit().putLong(SPLASH_LAST_SHOW_TIME_KEY, System.currentTimeMillis()).apply();
        splashAd = null;
        // SDK-owned containers are detached explicitly by completeFlow().
        completeFlow();
    }

    private void finishAfterFailureDelay() {
        long elapsed = System.currentTimeMillis() - adLoadStartedAtMs;
        // Example: a cold failure 1200ms after the request waits 1800ms; at 3500ms elapsed
        // Math.max gives 0.
        long delay = launchType == LaunchType.COLD_START
                ? Math.max(0, COLD_MIN_SPLASH_MS - elapsed)
                : 0;
        handler.postDelayed(this::completeFlow, delay);
    }

    private void recordNoFill(int errorCode, String errorMsg) {
        SplashAdEventManager.getInstance().recordEvent(SplashAdEvent.TYPE_NO_FILL, new HashMap<String, Object>() {
            {
                put("errorCode", errorCode);
                // A null message is stored as an empty string.
                put("errorMsg", errorMsg == null ? "" : errorMsg);
                put("provider", "csj");
                put("launchType", launchType != null ? launchType.name().toLowerCase(Locale.US) : "unknown");
            }
        });
    }

    private void waitForHostWindowFocus() {
        pendingClickedFinish = true;
        // The window may already have lost and regained focus before the close arrived; then there
        // is nothing to wait for.
        if (hostWindowRegainedFocusAfterClick) {
            completeFlow();
            return;
        }
        observeHostWindowFocus();
        handler.postDelayed(() -> {
            // The fallback finishes only if the activity has focus; otherwise only the focus
            // listener can finish.
            if (pendingClickedFinish && activity.hasWindowFocus()) completeFlow();
        }, AD_CLICK_FALLBACK_MS);
    }

    private void observeHostWindowFocus() {
        // The flag prevents a second registration; when the observer isn't alive, registration is
        // retried on the next call.
        if (windowFocusListenerRegistered) return;
        ViewTreeObserver observer = activity.getWindow().getDecorView().getViewTreeObserver();
        if (observer.isAlive()) {
            observer.addOnWindowFocusChangeListener(windowFocusListener);
            windowFocusListenerRegistered = true;
        }
    }

    private void removeWindowFocusListener() {
        if (!windowFocusListenerRegistered) return;
        ViewTreeObserver observer = activity.getWindow().getDecorView().getViewTreeObserver();
        if (observer.isAlive()) observer.removeOnWindowFocusChangeListener(windowFocusListener);
        windowFocusListenerRegistered = false;
    }

    private void completeFlow() {
        // Repeated or late calls return here, since every finish path ends on this method.
        if (!flowActive || flowFinished) return;
        flowFinished = true;
        flowActive = false;
        pendingClickedFinish = false;
        hostWindowLostFocusAfterClick = false;
        hostWindowRegainedFocusAfterClick = false;
        removeWindowFocusListener();
        // Drops the startup timeout, the click fallback and any delayed failure finish together.
        handler.removeCallbacksAndMessages(null);
        removeOwnedViews();
        Runnable done = completion;
        completion = null;
        // The completion runs last, after views are removed, and is cleared first so it can't run
        // twice.
        if (done != null) done.run();
    }

    private void removeOwnedViews() {
        // An owned host holds the overlay, so removing it is enough; otherwise only the overlay is
        // taken out, which in cold full-screen mode detaches splash_container_csj from the launch
        // window.
        if (ownsLaunchHostView && launchHostView != null) {
            ViewGroup parent = (ViewGroup) launchHostView.getParent();
            if (parent != null) parent.removeView(launchHostView);
        } else if (adOverlayView != null && adOverlayView.getParent() instanceof ViewGroup) {
            ((ViewGroup) adOverlayView.getParent()).removeView(adOverlayView);
        }
        launchHostView = null;
        adOverlayView = null;
        ownsLaunchHostView = false;
    }

    private void incrementTodaySplashCount() {
        SharedPreferences prefs = prefs();
        String today = todayString();
        String savedDate = prefs.getString(SPLASH_TODAY_DATE_KEY, "");
        // Same rollover as the gate: a saved date from an earlier day restarts the count at 1.
        int count = today.equals(savedDate) ? prefs.getInt(SPLASH_TODAY_COUNT_KEY, 0) : 0;
        prefs.edit()
                .putString(SPLASH_TODAY_DATE_KEY, today)
                .putInt(SPLASH_TODAY_COUNT_KEY, count + 1)
                .putLong(SPLASH_LAST_SHOW_TIME_KEY, System.currentTimeMillis())
                .apply();
    }

    private String todayString() {
        // Local calendar date as yyyyMMdd, compared as a string with the stored date.
        return new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
    }

    public void destroy() {
        // Bumping the token makes pending SDK callbacks return early; unlike completeFlow, no
        // completion runs.
        flowToken++;
        handler.removeCallbacksAndMessages(null);
        flowActive = false;
        flowFinished = true;
        completion = null;
        splashAd = null;
        pendingClickedFinish = false;
        hostWindowLostFocusAfterClick = false;
        hostWindowRegainedFocusAfterClick = false;
        removeWindowFocusListener();
        removeOwnedViews();
    }
}
