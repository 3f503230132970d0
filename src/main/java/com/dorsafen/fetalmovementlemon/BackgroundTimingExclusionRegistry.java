/*
 * Keeps the set of named owners that want background time left uncounted; the app counts as
 * excluded while the set is non-empty. Only changes between empty and non-empty reach
 * AppForegroundTracker, so several overlapping owners produce a single on notice and a single off
 * notice.
 */
package com.dorsafen.fetalmovementlemon;

import java.util.HashSet;
import java.util.Set;

public final class BackgroundTimingExclusionRegistry {
    private static final BackgroundTimingExclusionRegistry INSTANCE = new BackgroundTimingExclusionRegistry();

    private final Set<String> owners = new HashSet<>();
    /** Held from a change through its notice, so notices reach the tracker in the order of the changes. */
    private final Object noticeLock = new Object();

    public static BackgroundTimingExclusionRegistry getInstance() {
        return INSTANCE;
    }

    private BackgroundTimingExclusionRegistry() {}

    public void beginExclusion(String owner) {
        // Null or empty owners are ignored; a repeated begin by the same owner adds nothing, since
        // the set holds each name once.
        if (owner == null || owner.length() == 0) {
            return;
        }

        synchronized (noticeLock) {
            final boolean changed;

            synchronized (this) {
                final boolean wasExcluded = !owners.isEmpty();
                owners.add(owner);
                changed = !wasExcluded && !owners.isEmpty();
            }

            // Notified outside this object's lock, which the tracker takes while holding its own.
            if (changed) {
                AppForegroundTracker.getInstance().onBackgroundTimingExclusionChanged(true);
            }
        }
    }

    public void endExclusion(String owner) {
        if (owner == null || owner.length() == 0) {
            return;
        }

        synchronized (noticeLock) {
            final boolean changed;

            synchronized (this) {
                final boolean wasExcluded = !owners.isEmpty();
                owners.remove(owner);
                // Ending an owner that never began leaves the set as it was and sends no notice.
                changed = wasExcluded && owners.isEmpty();
            }

            if (changed) {
                AppForegroundTracker.getInstance().onBackgroundTimingExclusionChanged(false);
            }
        }
    }

    /**
     * Read by the tracker while it holds its timing lock.
     */
    public synchronized boolean isExcluded() {
        return !owners.isEmpty();
    }
}
