/*
 * A React Native native module that passes the manager's buffered splash ad events to JavaScript.
 * Its constructor sets a listener on the manager that emits "SplashAdEventAvailable" with no
 * payload. JavaScript is expected to answer by calling getPendingSplashAdEvents, which drains the
 * buffer and resolves an array of maps with type, timestamp and data. Events recorded before any
 * listener, or while the bridge is inactive, stay buffered until the next drain.
 */
package com.dorsafen.fetalmovementlemon.splash;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;
import java.util.Map;

/**
 * 开屏广告事件模块
 * 将原生层的开屏广告事件传递给 React Native 层
 *
 * 在构造时主动注册事件监听器，
 * 当新事件进入管理器缓存时通过 DeviceEventEmitter 通知 JS 层。
 */
public class SplashAdEventModule extends ReactContextBaseJavaModule {
    private static final String MODULE_NAME = "SplashAdEventModule";

    public SplashAdEventModule(ReactApplicationContext reactContext) {
        super(reactContext);

        // 在模块初始化时主动注册监听器（无需等待 JS 调用 addListener）
        SplashAdEventManager.getInstance().setEventAvailableListener(() -> {
            // The event is emitted only while the catalyst instance is active. Otherwise the
            // signal is dropped, but the event stays in the buffer.
            if (reactContext.hasActiveCatalystInstance()) {
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("SplashAdEventAvailable", null);
            }
        });
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    /**
     * 获取所有待处理的开屏广告事件
     * @param promise 返回事件列表
     */
    @ReactMethod
    public void getPendingSplashAdEvents(Promise promise) {
        try {
            // Draining is destructive: a second call returns only events recorded after this one.
            List<SplashAdEvent> events = SplashAdEventManager.getInstance().getAndClearPendingEvents();
            WritableArray eventArray = Arguments.createArray();

            for (SplashAdEvent event : events) {
                WritableMap eventMap = Arguments.createMap();
                eventMap.putString("type", event.getType());
                // The bridge map has no long type, so the epoch-millisecond value is sent as a
                // double. Values below 2^53 survive exactly.
                eventMap.putDouble("timestamp", event.getTimestamp());

                WritableMap dataMap = Arguments.createMap();
                Map<String, Object> params = event.getParams();
                if (params != null) {
                    for (Map.Entry<String, Object> entry : params.entrySet()) {
                        String key = entry.getKey();
                        Object value = entry.getValue();

                        // Values are converted by runtime type. Long 12345L becomes the double
                        // 12345.0, Integer keeps putInt, and any other type goes through
                        // String.valueOf, so Float 1.5f arrives as "1.5".
                        if (value == null) {
                            dataMap.putNull(key);
                        } else if (value instanceof String) {
                            dataMap.putString(key, (String) value);
                        } else if (value instanceof Boolean) {
                            dataMap.putBoolean(key, (Boolean) value);
                        } else if (value instanceof Integer) {
                            dataMap.putInt(key, (Integer) value);
                        } else if (value instanceof Long) {
                            dataMap.putDouble(key, ((Long) value).doubleValue());
                        } else if (value instanceof Double) {
                            dataMap.putDouble(key, (Double) value);
                        } else {
                            dataMap.putString(key, String.valueOf(value));
                        }
                    }
                }
                // The data map is always present, even if it is empty.
                eventMap.putMap("data", dataMap);
                eventArray.pushMap(eventMap);
            }

            promise.resolve(eventArray);
        } catch (Exception e) {
            // The manager's buffer is already cleared by this point, so events from this drain are
            // not returned again after a rejection.
            promise.reject("SPLASH_AD_EVENT_ERROR", e.getMessage());
        }
    }

    /**
     * 添加事件监听器（兼容 RN 侧订阅习惯）
     */
    @ReactMethod
    public void addListener(String eventName) {
        // no-op: 由模块构造函数在 Native 侧直接注册监听
    }

    /**
     * 移除事件监听器
     */
    @ReactMethod
    public void removeListeners(Integer count) {
        // no-op: 由 Native 侧管理监听器生命周期
    }
}
