/*
 * Exposes control of a floating overlay session to JavaScript as the native module
 * FetalMoveOverlay. Each bridge method does its state work in FetalMoveOverlayRepository, then
 * sends FetalMoveOverlayService an action intent naming the record key. Clicks queued on the
 * native side reach JS through getPendingBatches and acknowledge, and FetalMoveHeadlessService is
 * woken to run the JS consumer. Most methods turn an exception into a promise rejection with a
 * method-specific code.
 */
package com.dorsafen.fetal_move_overlay;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.dorsafen.fetal_move_overlay.FetalMoveOverlayRepository.AppendResult;
import com.dorsafen.fetal_move_overlay.FetalMoveOverlayRepository.Batch;
import com.dorsafen.fetal_move_overlay.FetalMoveOverlayRepository.Click;
import com.dorsafen.fetal_move_overlay.FetalMoveOverlayRepository.Session;

import java.util.List;
import java.util.UUID;

public class FetalMoveOverlayModule extends ReactContextBaseJavaModule {

  private final ReactApplicationContext reactContext;
  private final FetalMoveOverlayRepository repository;

  public FetalMoveOverlayModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
    // The repository is created once per module instance and shared by every bridge method.
    this.repository = new FetalMoveOverlayRepository(reactContext);
  }

  @Override
  public String getName() {
    return "FetalMoveOverlay";
  }

  @ReactMethod
  public void canDrawOverlays(Promise promise) {
    promise.resolve(Settings.canDrawOverlays(reactContext));
  }

  /**
   * Resolves true as soon as the settings screen is launched, not when the user grants the
   * permission. The grant itself is not reported here.
   */
  @ReactMethod
  public void requestOverlayPermission(Promise promise) {
    if (Settings.canDrawOverlays(reactContext)) {
      promise.resolve(true);
      return;
    }
    try {
      Intent intent = new Intent(
        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        Uri.parse("package:" + reactContext.getPackageName())
      );
      Activity activity = getCurrentActivity();
      if (activity != null) {
        activity.startActivity(intent);
      } else {
        // Starting an activity from the application context, with no current activity, requires
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        reactContext.startActivity(intent);
      }
      promise.resolve(true);
    } catch (Exception e) {
      promise.reject("OVERLAY_PERMISSION", e);
    }
  }

  @ReactMethod
  public void startSession(ReadableMap payload, Promise promise) {
    try {
      if (!Settings.canDrawOverlays(reactContext)) {
        promise.resolve(false);
        return;
      }
      Session session = sessionFromPayload(payload);
      // A session whose endTime has already passed is refused by resolving false rather than
      // rejecting.
      if (session.recordKey == null || session.sessionId == null || session.endTime <= System.currentTimeMillis()) {
        promise.resolve(false);
        return;
      }
      boolean started = repository.startSession(session);
      // If the overlay service cannot be started, the session just stored is finished with
      // discard. This leaves no stored session without a started service.
      if (started && !startOverlayService("fetal_move_overlay.START", session.recordKey, true)) {
        repository.finishSession(session.recordKey, true);
        started = false;
      }
      promise.resolve(started);
    } catch (Exception e) {
      promise.reject("START_OVERLAY_SESSION", e);
    }
  }

  @ReactMethod
  public void isSessionActive(String recordKey, Promise promise) {
    Session session = repository.getSession(recordKey);
    // Unknown record keys resolve false. Only the STATE_RUNNING state counts as active.
    promise.resolve(session != null && FetalMoveOverlayRepository.STATE_RUNNING.equals(session.state));
  }

  @ReactMethod
  public void getActiveSession(Promise promise) {
    try {
      Session session = repository.getLatestRunningSession();
      promise.resolve(session == null ? null : sessionToMap(session));
    } catch (Exception e) {
      promise.reject("GET_ACTIVE_OVERLAY_SESSION", e);
    }
  }

  @ReactMethod
  public void refreshSession(ReadableMap payload, Promise promise) {
    try {
      Session incoming = sessionFromPayload(payload);
      boolean refreshed = repository.refreshSession(incoming);
      if (refreshed) {
        // The result of the REFRESH start is ignored, so refreshed reflects only the repository
        // update.
        startOverlayService("fetal_move_overlay.REFRESH", incoming.recordKey, false);
      }
      promise.resolve(refreshed);
    } catch (Exception e) {
      promise.reject("REFRESH_OVERLAY_SESSION", e);
    }
  }

  @ReactMethod
  public void terminateSession(Promise promise) {
    try {
      boolean terminated = repository.terminateActiveSession();
      // The service is stopped even when the repository found no active session to terminate.
      reactContext.stopService(new Intent(reactContext, FetalMoveOverlayService.class));
      promise.resolve(terminated);
    } catch (Exception e) {
      promise.reject("TERMINATE_OVERLAY_SESSION", e);
    }
  }

  @ReactMethod
  public void updateAppearance(String recordKey, ReadableMap payload, Promise promise) {
    try {
      String size = payload.hasKey("size") ? payload.getString("size") : "medium";
      String color = payload.hasKey("color") ? payload.getString("color") : "sky";
      // A missing idleTranslucent means false and a missing showInfo means true, the same defaults
      // sessionFromPayload uses.
      boolean idleTranslucent = payload.hasKey("idleTranslucent") && payload.getBoolean("idleTranslucent");
      boolean showInfo = !payload.hasKey("showInfo") || payload.getBoolean("showInfo");
      boolean updated = repository.updateAppearance(recordKey, size, color, idleTranslucent, showInfo);
      if (updated) {
        startOverlayService("fetal_move_overlay.REFRESH", recordKey, false);
      }
      promise.resolve(updated);
    } catch (Exception e) {
      promise.reject("UPDATE_OVERLAY_APPEARANCE", e);
    }
  }

  @ReactMethod
  public void appendClick(String recordKey, double clickTime, Promise promise) {
    try {
      // JS numbers arrive as double, so clickTime is truncated to whole milliseconds. For example,
      // 1700.9 becomes 1700.
      AppendResult result = repository.appendClick(recordKey, (long) clickTime);
      WritableMap out = Arguments.createMap();
      out.putBoolean("queued", result.queued);
      // seq is written with putDouble because the bridge map has no long setter.
      out.putDouble("seq", result.seq);
      out.putInt("clickCount", result.displayClickCount);
      out.putInt("validCount", result.displayValidCount);
      // Only a queued click refreshes the overlay and asks the headless consumer to drain.
      // Otherwise just the counts are returned.
      if (result.queued) {
        startOverlayService("fetal_move_overlay.REFRESH", recordKey, false);
        FetalMoveHeadlessService.requestDrain(reactContext);
      }
      promise.resolve(out);
    } catch (Exception e) {
      promise.reject("APPEND_OVERLAY_CLICK", e);
    }
  }

  @ReactMethod
  public void getPendingBatches(Promise promise) {
    try {
      // The repository is called with 100 as its limit. Each batch becomes a session map with its
      // clicks in an events array.
      List<Batch> batches = repository.getPendingBatches(100);
      WritableArray out = Arguments.createArray();
      for (Batch batch : batches) {
        WritableMap session = Arguments.createMap();
        session.putString("recordKey", batch.session.recordKey);
        session.putString("sessionId", batch.session.sessionId);
        session.putDouble("userId", batch.session.userId);
        session.putString("babyKey", batch.session.babyKey);
        session.putDouble("startTime", batch.session.startTime);
        session.putDouble("endTime", batch.session.endTime);
        session.putString("state", batch.session.state);
        WritableArray events = Arguments.createArray();
        for (Click click : batch.clicks) {
          WritableMap event = Arguments.createMap();
          event.putDouble("seq", click.seq);
          event.putDouble("clickTime", click.clickTime);
          events.pushMap(event);
        }
        session.putArray("events", events);
        out.pushMap(session);
      }
      promise.resolve(out);
    } catch (Exception e) {
      promise.reject("GET_PENDING_OVERLAY_CLICKS", e);
    }
  }

  @ReactMethod
  public void acknowledge(String recordKey, double lastAckedSeq, int clickCount, int validCount, Promise promise) {
    try {
      // lastAckedSeq is truncated from double. The overlay is sent a REFRESH after every
      // acknowledge, whatever the repository changed.
      repository.acknowledge(recordKey, (long) lastAckedSeq, clickCount, validCount);
      startOverlayService("fetal_move_overlay.REFRESH", recordKey, false);
      promise.resolve(true);
    } catch (Exception e) {
      promise.reject("ACK_OVERLAY_CLICKS", e);
    }
  }

  @ReactMethod
  public void finishSession(String recordKey, boolean discard, Promise promise) {
    try {
      repository.finishSession(recordKey, discard);
      startOverlayService(
        discard ? "fetal_move_overlay.DISCARD" : "fetal_move_overlay.FINISH",
        recordKey,
        false
      );
      // Only a finish, not a discard, requests a drain of queued clicks.
      if (!discard) {
        FetalMoveHeadlessService.requestDrain(reactContext);
      }
      promise.resolve(true);
    } catch (Exception e) {
      promise.reject("FINISH_OVERLAY_SESSION", e);
    }
  }

  @ReactMethod
  public void discardSession(String recordKey, Promise promise) {
    // Delegates to finishSession with discard set, so it sends the DISCARD action and requests no
    // drain.
    finishSession(recordKey, true, promise);
  }

  @ReactMethod
  public void consumerComplete(boolean drainRequested) {
    FetalMoveHeadlessService.consumerComplete(reactContext, drainRequested);
  }

  /**
   * addListener and removeListeners exist because React Native's NativeEventEmitter calls them on
   * a module. This module keeps no listener state.
   */
  @ReactMethod
  public void addListener(String eventName) {
  }

  @ReactMethod
  public void removeListeners(double count) {
  }

  private Session sessionFromPayload(ReadableMap payload) {
    Session session = new Session();
    session.recordKey = payload.getString("recordKey");
    // A missing or null sessionId is replaced by a fresh random UUID, so sessions built here
    // always carry one.
    session.sessionId = payload.hasKey("sessionId") && !payload.isNull("sessionId")
      ? payload.getString("sessionId")
      : UUID.randomUUID().toString();
    session.userId = payload.hasKey("userId") ? (long) payload.getDouble("userId") : 0L;
    session.babyKey = payload.hasKey("babyKey") && !payload.isNull("babyKey")
      ? payload.getString("babyKey")
      : "";
    session.startTime = (long) payload.getDouble("startTime");
    session.endTime = (long) payload.getDouble("endTime");
    session.confirmedClickCount = payload.hasKey("clickCount") ? payload.getInt("clickCount") : 0;
    session.confirmedValidCount = payload.hasKey("validCount") ? payload.getInt("validCount") : 0;
    session.vibrationOn = payload.hasKey("vibrationOn") && payload.getBoolean("vibrationOn");
    // Size is narrowed to large or medium. Any other value, such as small, becomes medium.
    String incomingSize = payload.hasKey("size") ? payload.getString("size") : "medium";
    session.overlaySize = "large".equals(incomingSize)
      ? "large"
      : "medium";
    String incomingColor = payload.hasKey("color") ? payload.getString("color") : "sky";
    // Color keeps pink or black and maps everything else, including a missing key, to sky.
    session.overlayColor = "pink".equals(incomingColor)
      || "black".equals(incomingColor)
      ? incomingColor
      : "sky";
    session.idleTranslucent = payload.hasKey("idleTranslucent") && payload.getBoolean("idleTranslucent");
    session.showInfo = !payload.hasKey("showInfo") || payload.getBoolean("showInfo");
    return session;
  }

  /**
   * Only identity, timing and confirmed counts are returned. Appearance and state fields are left
   * out.
   */
  private WritableMap sessionToMap(Session session) {
    WritableMap out = Arguments.createMap();
    out.putString("recordKey", session.recordKey);
    out.putString("sessionId", session.sessionId);
    out.putDouble("userId", session.userId);
    out.putString("babyKey", session.babyKey);
    out.putDouble("startTime", session.startTime);
    out.putDouble("endTime", session.endTime);
    out.putInt("clickCount", session.confirmedClickCount);
    out.putInt("validCount", session.confirmedValidCount);
    return out;
  }

  private boolean startOverlayService(String action, String recordKey, boolean foreground) {
    Intent intent = new Intent(reactContext, FetalMoveOverlayService.class);
    intent.setAction(action);
    intent.putExtra("recordKey", recordKey);
    try {
      // Only the START path asks for a foreground start, and only on Android O and later, where
      // startForegroundService exists.
      if (foreground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        reactContext.startForegroundService(intent);
      } else {
        reactContext.startService(intent);
      }
      return true;
    } catch (Exception ignored) {
      return false;
    }
  }
}
