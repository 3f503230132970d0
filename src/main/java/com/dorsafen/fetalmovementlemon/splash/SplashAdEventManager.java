/*
 * A process-wide singleton that buffers splash ad events in arrival order until a consumer drains
 * them. recordEvent adds an event to the buffer and then runs the registered listener as a signal.
 * getAndClearPendingEvents returns everything recorded so far and empties the buffer. Every
 * instance method is synchronized on the singleton, so recording and draining never interleave.
 */
package com.dorsafen.fetalmovementlemon.splash;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 开屏广告事件管理器
 * 用于缓存开屏广告的 SDK 回调事件，等待 RN 侧准备好后统一发送
 */
public class SplashAdEventManager {
    private static final String TAG = "SplashAdEventManager";

    /**
     * Created lazily inside the synchronized getInstance, so concurrent first calls still get one
     * shared instance.
     */
    private static SplashAdEventManager instance;

    /**
     * Grows with each recorded event and is emptied only by getAndClearPendingEvents.
     */
    private final List<SplashAdEvent> pendingEvents = new ArrayList<>();
    /**
     * Only one listener is held; setting a new one replaces the old one, and null turns
     * notification off.
     */
    private Runnable eventAvailableListener;

    private SplashAdEventManager() {
    }

    public static synchronized SplashAdEventManager getInstance() {
        if (instance == null) {
            instance = new SplashAdEventManager();
        }
        return instance;
    }

    /**
     * 记录开屏广告事件
     */
    public synchronized void recordEvent(String eventType, Map<String, Object> params) {
        SplashAdEvent event = new SplashAdEvent(eventType, params);
        pendingEvents.add(event);
        Log.d(TAG, "recordEvent: " + eventType + ", params=" + params);

        if (eventAvailableListener != null) {
            // The listener runs on the recording thread while the lock is held, after the event is
            // already in the buffer. A drain started from the listener on that same thread
            // re-enters the lock and sees the new event.
            eventAvailableListener.run();
        }
    }

    /**
     * 获取并清空所有待处理的事件
     */
    public synchronized List<SplashAdEvent> getAndClearPendingEvents() {
        // The buffer is copied before it is cleared, so the caller owns the returned list and
        // later events don't change it.
        List<SplashAdEvent> events = new ArrayList<>(pendingEvents);
        pendingEvents.clear();
        return events;
    }

    /**
     * 设置事件可用监听器（用于在事件到达时通知 React Native）
     */
    public synchronized void setEventAvailableListener(Runnable listener) {
        this.eventAvailableListener = listener;
    }
}
