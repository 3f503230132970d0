/*
 * Runs a React Native headless JS task that drains queued click logs, and keeps a second start
 * from happening while a consumer is marked running. When a drain is asked for during a run,
 * requestDrain only raises DIRTY. The JS consumer reports back through consumerComplete, which
 * clears RUNNING and asks for one more drain if DIRTY was raised. A 45 second timer releases
 * RUNNING in case no completion ever arrives.
 */
package com.dorsafen.fetal_move_overlay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class FetalMoveHeadlessService extends HeadlessJsTaskService {

  private static final String TASK_NAME = "FetalMoveLogConsumer";
  private static final long MAX_CONSUMER_LIFETIME_MS = 45_000L;
  private static final AtomicBoolean RUNNING = new AtomicBoolean(false);
  private static final AtomicBoolean DIRTY = new AtomicBoolean(false);
  private static final AtomicLong GENERATION = new AtomicLong(0);
  private static final Handler HANDLER = new Handler(Looper.getMainLooper());

  static void requestDrain(Context context) {
    Context appContext = context.getApplicationContext();
    if (!RUNNING.compareAndSet(false, true)) {
      DIRTY.set(true);
      return;
    }

    // Each start gets a new generation. The timer below resets RUNNING only if no later start or
    // consumerComplete has bumped the counter, so a stale timer cannot clear a newer run.
    long generation = GENERATION.incrementAndGet();
    try {
      appContext.startService(new Intent(appContext, FetalMoveHeadlessService.class));
      acquireWakeLockNow(appContext);
      HANDLER.postDelayed(() -> {
        if (GENERATION.get() == generation) {
          RUNNING.set(false);
        }
      }, MAX_CONSUMER_LIFETIME_MS);
    } catch (Exception ignored) {
      RUNNING.set(false);
    }
  }

  static void consumerComplete(Context context, boolean drainRequested) {
    GENERATION.incrementAndGet();
    RUNNING.set(false);
    boolean dirty = DIRTY.getAndSet(false);
    if (drainRequested && dirty) {
      requestDrain(context);
    }
  }

  @Override
  protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
    Bundle extras = intent == null ? null : intent.getExtras();
    // Intent extras become the task data. 30000 ms is the task timeout, and true lets the task run
    // while the app is in the foreground.
    return new HeadlessJsTaskConfig(
      TASK_NAME,
      extras == null ? Arguments.createMap() : Arguments.fromBundle(extras),
      30_000,
      true
    );
  }
}
