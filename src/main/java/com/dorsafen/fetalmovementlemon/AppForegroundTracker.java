/*
 * Tracks when the whole app goes to the background and comes back by counting started activities.
 * It measures the background time while leaving out any spans during which
 * BackgroundTimingExclusionRegistry reports an exclusion. When the last started activity stops,
 * and not for a configuration change, it copies the registered listeners. When the first activity
 * starts again, it freezes the elapsed seconds and moves that copy into a pending set, which each
 * listener's onActivityResumed drains. getBackgroundSecondsFor lets an activity read the same
 * value earlier. Timing fields are read and written under backgroundTimingLock, which
 * onBackgroundTimingExclusionChanged also takes; the listener maps are not locked.
 */
package com.dorsafen.fetalmovementlemon;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.SystemClock;

import java.util.IdentityHashMap;
import java.util.Map;

public final class AppForegroundTracker implements Application.ActivityLifecycleCallbacks {
    public interface Listener {
        void onAppForegrounded(long backgroundSeconds);
    }

    private static final AppForegroundTracker INSTANCE = new AppForegroundTracker();

    /**
     * Activities registered through addListener, compared by identity rather than equals; entries
     * leave only through removeListener, which onActivityDestroyed also calls.
     */
    private final Map<Activity, Listener> listeners = new IdentityHashMap<>();
    /**
     * Copy of listeners taken when the app went to the background; only activities in it are owed
     * a foreground notice.
     */
    private final Map<Activity, Listener> backgroundListeners = new IdentityHashMap<>();
    /**
     * Listeners still owed onAppForegrounded after the return; each one is removed when notified,
     * and the frozen seconds are dropped once the set empties.
     */
    private final Map<Activity, Listener> pendingForegroundListeners = new IdentityHashMap<>();
    private final Object backgroundTimingLock = new Object();

    private boolean registered;
    private int startedActivityCount;
    /**
     * Elapsed-realtime moment the app went to the background, or -1 while in the foreground; the
     * timing code uses it to tell the two states apart.
     */
    private long backgroundAtElapsedMs = -1L;
    private long effectiveBackgroundMs;
    /**
     * Start of the segment now being counted; -1 while an exclusion is active, so that time is
     * left out of the total.
     */
    private long effectiveBackgroundSegmentAtElapsedMs = -1L;
    /**
     * Seconds frozen at the moment of return, or -1 when no notice is pending.
     */
    private long pendingForegroundBackgroundSeconds = -1L;

    public static AppForegroundTracker getInstance() {
        return INSTANCE;
    }

    private AppForegroundTracker() {}

    public synchronized void register(Application application) {
        if (registered) {
            return;
        }

        registered = true;
        application.registerActivityLifecycleCallbacks(this);
    }

    public void addListener(Activity activity, Listener listener) {
        listeners.put(activity, listener);
    }

    public void removeListener(Activity activity) {
        listeners.remove(activity);
        backgroundListeners.remove(activity);
        pendingForegroundListeners.remove(activity);
        clearPendingForegroundIfConsumed();
    }

    public long getBackgroundSecondsFor(Activity activity) {
        // Gives one of three results. While still in the background, for an activity in the
        // snapshot, it returns the live count. After the return, and before this activity's notice
        // is consumed, it returns the frozen count. Otherwise it returns -1.
        if (backgroundAtElapsedMs > 0 && startedActivityCount == 0 && backgroundListeners.containsKey(activity)) {
            synchronized (backgroundTimingLock) {
                return getEffectiveBackgroundMsLocked(SystemClock.elapsedRealtime()) / 1000L;
            }
        }

        if (pendingForegroundBackgroundSeconds >= 0 && pendingForegroundListeners.containsKey(activity)) {
            return pendingForegroundBackgroundSeconds;
        }

        return -1L;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Read before the increment, so only the first start after a real backgrounding counts as
        // a return; later starts, or a start after a configuration change, return early.
        final boolean wasBackgrounded = startedActivityCount == 0 && backgroundAtElapsedMs > 0;
        startedActivityCount += 1;

        if (!wasBackgrounded) {
            return;
        }

        synchronized (backgroundTimingLock) {
            // Example: 90 s in the background with 30 s of that excluded gives 60000 ms, so 60
            // seconds.
            pendingForegroundBackgroundSeconds =
                    getEffectiveBackgroundMsLocked(SystemClock.elapsedRealtime()) / 1000L;
            backgroundAtElapsedMs = -1L;
            effectiveBackgroundMs = 0L;
            effectiveBackgroundSegmentAtElapsedMs = -1L;
        }

        // The snapshot becomes the pending set; if it was empty, the call below resets the seconds
        // to -1 and nothing is delivered.
        pendingForegroundListeners.clear();
        pendingForegroundListeners.putAll(backgroundListeners);
        backgroundListeners.clear();
        clearPendingForegroundIfConsumed();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (pendingForegroundBackgroundSeconds < 0) {
            return;
        }

        // Removing the entry delivers the notice at most once per activity per return, even if
        // that activity resumes again.
        final Listener listener = pendingForegroundListeners.remove(activity);

        if (listener == null) {
            return;
        }

        final long backgroundSeconds = pendingForegroundBackgroundSeconds;
        // When this was the last pending entry, the seconds go back to -1 before the listener
        // runs.
        clearPendingForegroundIfConsumed();

        listener.onAppForegrounded(backgroundSeconds);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Clamped at zero so a stop without a matching start cannot push the count negative.
        startedActivityCount = Math.max(0, startedActivityCount - 1);

        // A stop for a configuration change leaves the app in the foreground, so a rotation does
        // not start a background period.
        if (startedActivityCount == 0 && !activity.isChangingConfigurations()) {
            final long now = SystemClock.elapsedRealtime();

            synchronized (backgroundTimingLock) {
                backgroundAtElapsedMs = now;
                effectiveBackgroundMs = 0L;
                // If an exclusion is already active, no segment opens here; one opens when the
                // exclusion ends.
                effectiveBackgroundSegmentAtElapsedMs =
                        BackgroundTimingExclusionRegistry.getInstance().isExcluded() ? -1L : now;
            }

            backgroundListeners.clear();
            backgroundListeners.putAll(listeners);
            // Notices left unconsumed from the previous return are dropped.
            pendingForegroundListeners.clear();
            pendingForegroundBackgroundSeconds = -1L;
        }
    }

    /**
     * Called by the registry only when its exclusion turns on or off; outside a background period
     * it does nothing. Example: backgrounded at 0 s, excluded at 10 s, exclusion ends at 40 s,
     * return at 100 s gives 10 + 60 = 70 seconds.
     */
    void onBackgroundTimingExclusionChanged(boolean excluded) {
        synchronized (backgroundTimingLock) {
            if (backgroundAtElapsedMs < 0) {
                return;
            }

            final long now = SystemClock.elapsedRealtime();

            // Starting an exclusion folds the open segment into the total and closes it.
            if (excluded) {
                effectiveBackgroundMs = getEffectiveBackgroundMsLocked(now);
                effectiveBackgroundSegmentAtElapsedMs = -1L;
                return;
            }

            // Ending one opens a new segment only when none is open, so a repeated notice does not
            // restart counting.
            if (effectiveBackgroundSegmentAtElapsedMs < 0) {
                effectiveBackgroundSegmentAtElapsedMs = now;
            }
        }
    }

    /**
     * Adds the closed segments and the open one up to now; the caller must hold
     * backgroundTimingLock.
     */
    private long getEffectiveBackgroundMsLocked(long nowElapsedMs) {
        long effectiveMs = effectiveBackgroundMs;

        if (effectiveBackgroundSegmentAtElapsedMs >= 0) {
            effectiveMs += Math.max(0L, nowElapsedMs - effectiveBackgroundSegmentAtElapsedMs);
        }

        return Math.max(0L, effectiveMs);
    }

    private void clearPendingForegroundIfConsumed() {
        if (pendingForegroundListeners.isEmpty()) {
            pendingForegroundBackgroundSeconds = -1L;
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        removeListener(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
}
