/*
 * Keeps a round counter drawn over other apps for the one session that the repository reports as
 * running, and stops itself once that session is over. Start intents and a timer set for the
 * session's end both go through refresh. refresh rereads the session and either calls show, which
 * lays out, colors and labels the counter, or drains, stops and removes it. Taps go through onTap,
 * which appends a click to the repository, updates the shown counts and asks
 * FetalMoveHeadlessService for a drain. The session field, overlayView and the main-thread
 * handler's callbacks are shared state, and removeOverlay resets all three together.
 */
package com.dorsafen.fetal_move_overlay;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import com.dorsafen.fetal_move_overlay.FetalMoveOverlayRepository.AppendResult;
import com.dorsafen.fetal_move_overlay.FetalMoveOverlayRepository.Session;
import com.dorsafen.fetalmovementlemon.R;

/**
 * Shows the floating counter over other apps while an overlay session runs. A tap queues a click
 * for JS to drain. When the session is no longer running (finished, discarded, expired or
 * unknown), the counter is removed and the service stops.
 */
public class FetalMoveOverlayService extends Service {
  /**
   * Only an intent with this action makes the service go foreground; any other intent just rereads
   * the session named in its recordKey extra.
   */
  private static final String ACTION_START = "fetal_move_overlay.START";
  private static final String CHANNEL_ID = "fetal_move_overlay";
  private static final int NOTIFICATION_ID = 1;
  /**
   * Length in milliseconds of the one-shot vibration given for each queued tap.
   */
  private static final long VIBRATION_MS = 40L;
  /** How long the counter stays opaque after a tap before it turns translucent again. */
  private static final long TAP_OPAQUE_MS = 1500L;
  /**
   * Alpha used between taps when idleTranslucent is on; otherwise the counter rests at 1f, fully
   * opaque.
   */
  private static final float IDLE_ALPHA = 0.5f;

  /**
   * Bound to the main looper, so the end-of-session check and the idle fade run on the thread that
   * owns overlayView.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private FetalMoveOverlayRepository repository;
  private WindowManager windowManager;
  private TextView overlayView;
  /** The running session the counter shows; null while none is shown. */
  private Session session;
  /**
   * Fires at the session's end time, and passing true lets refresh ask for a drain of clicks still
   * queued. It reads session when it runs, so it is only posted from show after session is set,
   * and removeOverlay cancels it before clearing session.
   */
  private final Runnable sessionEndCheck = () -> refresh(session.recordKey, true);
  /**
   * Posted after each tap and removed by the next one, so only the latest tap's timer restores the
   * idle alpha.
   */
  private final Runnable idle = this::applyIdleAlpha;

  @Override
  public void onCreate() {
    super.onCreate();
    // Opened once per service instance and closed in onDestroy after the overlay is gone.
    repository = new FetalMoveOverlayRepository(this);
    windowManager = getSystemService(WindowManager.class);
  }

  /**
   * START goes foreground at once, as startForegroundService requires. Every action then reads the
   * session: the module has already stored a finish, discard or refresh before it sends one.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_START.equals(intent.getAction())) {
      startForeground(NOTIFICATION_ID, buildNotification());
    }
    // A null intent or a missing recordKey extra gives a null key, so refresh finds no session and
    // stops the service unless another session is on screen.
    refresh(intent == null ? null : intent.getStringExtra("recordKey"), false);
    // The system does not recreate the service by itself after its process is killed.
    return START_NOT_STICKY;
  }

  /**
   * Shows the session while it runs. Once it has ended, pending clicks are drained when asked and
   * the service stops; news of another session leaves the shown one alone.
   */
  private void refresh(String recordKey, boolean drainIfEnded) {
    // Only a stored state of RUNNING is shown; a finished, discarded or expired row, or no row at
    // all, falls through to the stop path.
    Session current = recordKey == null ? null : repository.getSession(recordKey);
    if (current != null && FetalMoveOverlayRepository.STATE_RUNNING.equals(current.state)) {
      show(current);
      return;
    }
    // Stop news about another record is ignored: with 'a' on screen, word that 'b' ended keeps 'a'
    // visible. With nothing shown, session is null and any key reaches the stop path.
    if (session != null && !session.recordKey.equals(recordKey)) return;
    // A drain is requested only from the end timer or a refused tap, and only while the repository
    // still holds unsent clicks for this record.
    if (drainIfEnded && repository.hasPendingClicks(recordKey)) {
      FetalMoveHeadlessService.requestDrain(this);
    }
    // removeOverlay runs at once and again in onDestroy; because overlayView is null by then, the
    // second call only clears callbacks again.
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf();
    removeOverlay();
  }

  private void show(Session current) {
    // Runs on every refresh of a running session, so the window view is added once and later calls
    // only relayout it with the new size, color and counts.
    session = current;
    // Any overlaySize other than "large", including an unknown value, gets the medium dimension.
    int size = getResources().getDimensionPixelSize("large".equals(current.overlaySize)
        ? R.dimen.fetal_move_overlay_large
        : R.dimen.fetal_move_overlay_medium);
    int margin = getResources().getDimensionPixelSize(R.dimen.fetal_move_overlay_margin);
    // TYPE_APPLICATION_OVERLAY needs the draw-over-apps permission. FLAG_NOT_FOCUSABLE leaves key
    // input with the app underneath, while touches on the counter still reach it.
    WindowManager.LayoutParams params = new WindowManager.LayoutParams(
        size,
        size,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT);
    // END gravity makes x an offset from the right edge, so the counter sits one margin from the
    // right and four margins from the top.
    params.gravity = Gravity.TOP | Gravity.END;
    params.x = margin;
    params.y = 4 * margin;
    if (overlayView == null) {
      overlayView = new TextView(this);
      overlayView.setGravity(Gravity.CENTER);
      overlayView.setTextColor(getColor(R.color.overlay_text));
      overlayView.setOnClickListener(view -> onTap());
      windowManager.addView(overlayView, params);
    } else {
      windowManager.updateViewLayout(overlayView, params);
    }
    // A new oval is built on every show. "pink" and "black" pick their colors, and anything else,
    // including null, gets sky.
    GradientDrawable background = new GradientDrawable();
    background.setShape(GradientDrawable.OVAL);
    background.setColor(getColor("pink".equals(current.overlayColor)
        ? R.color.overlay_pink
        : "black".equals(current.overlayColor) ? R.color.overlay_black : R.color.overlay_sky));
    overlayView.setBackground(background);
    // The click count is read from the repository's display count for the record, and the valid
    // count from the session row as it was read.
    showCounts(repository.getDisplayClickCount(current.recordKey), current.confirmedValidCount);
    // Reapplying the idle alpha here makes an appearance change such as idleTranslucent take
    // effect at once.
    applyIdleAlpha();
    handler.removeCallbacks(sessionEndCheck);
    // Rescheduled on every show, so a refresh with a new endTime moves the check. An end already
    // past gives a delay of 0: an endTime 1000 ms ago posts the check to run immediately.
    handler.postDelayed(sessionEndCheck, Math.max(0L, current.endTime - System.currentTimeMillis()));
  }

  private void onTap() {
    // A refused tap, such as one at or after endTime or before startTime, is read as a sign that
    // the session may have ended, so refresh rereads it and drains leftovers if it has.
    AppendResult result = repository.appendClick(session.recordKey, System.currentTimeMillis());
    if (!result.queued) {
      refresh(session.recordKey, true);
      return;
    }
    showCounts(result.displayClickCount, result.displayValidCount);
    if (session.vibrationOn) {
      getSystemService(Vibrator.class).vibrate(
          VibrationEffect.createOneShot(VIBRATION_MS, VibrationEffect.DEFAULT_AMPLITUDE));
    }
    // The counter turns fully opaque and fades TAP_OPAQUE_MS after the last tap; taps at 0 and
    // 1000 ms keep it opaque until 2500 ms.
    overlayView.setAlpha(1f);
    handler.removeCallbacks(idle);
    handler.postDelayed(idle, TAP_OPAQUE_MS);
    // Each queued tap asks for a drain; in OverlayTest two taps still lead to a single headless
    // task start.
    FetalMoveHeadlessService.requestDrain(this);
  }

  /**
   * With showInfo off, the tap prompt is shown and both counts are ignored.
   */
  private void showCounts(int clickCount, int validCount) {
    overlayView.setText(session.showInfo
        ? getString(R.string.fetal_move_overlay_counts, clickCount, validCount)
        : getString(R.string.fetal_move_overlay_tap));
  }

  private void applyIdleAlpha() {
    if (overlayView != null) overlayView.setAlpha(session.idleTranslucent ? IDLE_ALPHA : 1f);
  }

  private void removeOverlay() {
    // Clearing every callback stops the end check and the idle fade from running after session is
    // set to null.
    handler.removeCallbacksAndMessages(null);
    if (overlayView != null) {
      windowManager.removeView(overlayView);
      overlayView = null;
    }
    session = null;
  }

  private Notification buildNotification() {
    // Runs on each START; creating a channel that already exists does not add a second one.
    // IMPORTANCE_LOW keeps the notification silent.
    getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
        CHANNEL_ID, getString(R.string.fetal_move_overlay_channel), NotificationManager.IMPORTANCE_LOW));
    return new Notification.Builder(this, CHANNEL_ID)
        .setSmallIcon(R.drawable.heart_blue)
        .setContentTitle(getString(R.string.app_name))
        .setContentText(getString(R.string.fetal_move_overlay_running))
        .setOngoing(true)
        .build();
  }

  @Override
  public void onDestroy() {
    removeOverlay();
    repository.close();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    // The service is only started, never bound.
    return null;
  }
}
