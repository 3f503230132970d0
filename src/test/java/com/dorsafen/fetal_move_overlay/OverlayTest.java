/*
 * Exercises the floating counter end to end under Robolectric. The tests play JS by calling
 * FetalMoveOverlayModule methods with promises, then run the services those calls started, so
 * FetalMoveOverlayService and FetalMoveHeadlessService respond as they would on a phone. The
 * counter is found among the views the shadow window manager holds, and queued clicks are read
 * back through getPendingBatches. The last tests drive FetalMoveOverlayRepository directly to
 * check session states and sequence numbers, and one builds a version-one database by hand to
 * check the upgrade defaults.
 */
package com.dorsafen.fetal_move_overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.dorsafen.fetal_move_overlay.FetalMoveOverlayRepository.Session;
import com.dorsafen.fetalmovementlemon.AppForegroundTracker;
import com.dorsafen.fetalmovementlemon.AppTest;
import com.dorsafen.fetalmovementlemon.BackgroundTimingExclusionRegistry;
import com.dorsafen.fetalmovementlemon.HomeActivity;
import com.dorsafen.fetalmovementlemon.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class OverlayTest extends AppTest {
    /**
     * One minute in the past, so clicks taken now fall inside the session.
     */
    private final long startTime = System.currentTimeMillis() - 60_000;
    /**
     * An hour ahead, so a session keeps running for the whole test unless the test picks another
     * end.
     */
    private final long inAnHour = System.currentTimeMillis() + 3_600_000;

    private FetalMoveOverlayModule overlay() {
        return reactContext().getNativeModule(FetalMoveOverlayModule.class);
    }

    /**
     * Builds the map JS sends to startSession; numbers go in as doubles, as JS numbers cross the
     * bridge.
     */
    private WritableMap payload(String recordKey, long endTime) {
        WritableMap payload = Arguments.createMap();
        payload.putString("recordKey", recordKey);
        payload.putDouble("userId", 7);
        payload.putString("babyKey", "baby");
        payload.putDouble("startTime", startTime);
        payload.putDouble("endTime", endTime);
        payload.putBoolean("vibrationOn", true);
        return payload;
    }

    private Object start(String recordKey, long endTime) throws Exception {
        // The permission is granted first. start returns what the promise resolved to, then runs
        // the started services so the counter is on screen.
        ShadowSettings.setCanDrawOverlays(true);
        Object started = js(promise -> overlay().startSession(payload(recordKey, endTime), promise));
        runStartedServices();
        return started;
    }

    /** The floating counter on the screen, or null. */
    private TextView counter() {
        // The overlay is the only TextView added straight to the window manager, so the first one
        // found is the counter.
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(WindowManager.class));
        for (View view : windowManager.getViews()) {
            if (view instanceof TextView) return (TextView) view;
        }
        return null;
    }

    private String counts(int clicks, int valid) {
        return app.getString(R.string.fetal_move_overlay_counts, clicks, valid);
    }

    /**
     * Picks the batch for one record from all pending batches; a record with nothing pending
     * yields an empty array, so a drained or dropped queue reads as size 0.
     */
    private WritableArray events(String recordKey) {
        for (Object batch : (WritableArray) js(overlay()::getPendingBatches)) {
            if (((WritableMap) batch).getString("recordKey").equals(recordKey)) {
                return (WritableArray) ((WritableMap) batch).get("events");
            }
        }
        return new WritableArray();
    }

    private double seq(WritableArray events, int index) {
        return ((WritableMap) events.get(index)).getDouble("seq");
    }

    @Test
    public void overlayPermissionIsAskedInTheSystemSettings() {
        // Before the grant, canDrawOverlays is false; the request resolves true and opens the
        // system permission screen for this package's URI.
        assertEquals(false, js(overlay()::canDrawOverlays));
        assertEquals(true, js(overlay()::requestOverlayPermission));
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals(true, js(overlay()::canDrawOverlays));
    }

    @Test
    public void startSessionNeedsThePermissionAndAnOpenEndThenShowsTheCounterInTheForeground() throws Exception {
        // Without the permission startSession resolves false. With it, an end already past (now
        // minus 1 ms) also resolves false and shows no counter.
        assertEquals(false, js(promise -> overlay().startSession(payload("a", inAnHour), promise)));
        assertEquals(false, start("a", System.currentTimeMillis() - 1));
        assertNull(counter());
        assertEquals(true, start("a", inAnHour));
        assertEquals(true, js(promise -> overlay().isSessionActive("a", promise)));
        assertNotNull(shadowOf(service(FetalMoveOverlayService.class)).getLastForegroundNotification());
        assertEquals(counts(0, 0), counter().getText().toString());
    }

    @Test
    public void tappingTheCounterQueuesClicksAndStartsOneDrain() throws Exception {
        start("a", inAnHour);
        // Two taps get seqs 1 and 2 and show 2 clicks and 0 valid; both taps asked for a drain,
        // yet only one headless task starts.
        counter().performClick();
        counter().performClick();
        assertEquals(counts(2, 0), counter().getText().toString());
        WritableArray events = events("a");
        assertEquals(2, events.size());
        assertEquals(1, seq(events, 0), 0);
        assertEquals(2, seq(events, 1), 0);
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        runStartedServices();
        assertEquals(1, jsCalls("startHeadlessTask").size());
        // The second element of the recorded call is the task name registered for the consumer.
        assertEquals("FetalMoveLogConsumer", jsCalls("startHeadlessTask").get(0).get(1));
    }

    @Test
    public void jsDrainsAndAcknowledgesTheQueueThenAsksForTheWorkThatCameMeanwhile() throws Exception {
        start("a", inAnHour);
        // Clicks appended through the module rather than by tapping get seqs 1 to 3.
        for (int i = 0; i < 3; i++) {
            js(promise -> overlay().appendClick("a", System.currentTimeMillis(), promise));
        }
        runStartedServices();
        assertEquals(1, jsCalls("startHeadlessTask").size());
        // Confirms up to seq 2 and reports 5 clicks and 4 valid, so only seq 3 remains. The shown
        // 6 matches the 5 confirmed clicks plus the 1 still queued.
        js(promise -> overlay().acknowledge("a", 2, 5, 4, promise));
        WritableArray left = events("a");
        assertEquals(1, left.size());
        assertEquals(3, seq(left, 0), 0);
        runStartedServices();
        assertEquals(counts(6, 4), counter().getText().toString());

        // The first completion starts one more task for the requests made while the first one ran.
        // The second completion, with nothing new, starts none, so the count stays at 2.
        overlay().consumerComplete(true);
        runStartedServices();
        assertEquals(2, jsCalls("startHeadlessTask").size());
        overlay().consumerComplete(true);
        runStartedServices();
        assertEquals(2, jsCalls("startHeadlessTask").size());
    }

    @Test
    public void refreshAndAppearanceAreStoredAndShown() throws Exception {
        start("a", inAnHour);
        WritableMap refresh = payload("a", inAnHour);
        refresh.putInt("clickCount", 5);
        refresh.putInt("validCount", 3);
        refresh.putString("size", "large");
        refresh.putString("color", "pink");
        // The stored counts and look reach the screen only after the service has run: 5 and 3,
        // large size, pink background.
        assertEquals(true, js(promise -> overlay().refreshSession(refresh, promise)));
        runStartedServices();
        assertEquals(counts(5, 3), counter().getText().toString());
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.fetal_move_overlay_large),
                counter().getLayoutParams().width);
        assertEquals(app.getColor(R.color.overlay_pink),
                ((GradientDrawable) counter().getBackground()).getColor().getDefaultColor());
        // The same refresh with userId 8 instead of 7 resolves false.
        refresh.putDouble("userId", 8);
        assertEquals(false, js(promise -> overlay().refreshSession(refresh, promise)));

        // This look map leaves out size, yet the counter comes back medium, so a missing field
        // takes its default rather than keeping the earlier large.
        WritableMap look = Arguments.createMap();
        look.putString("color", "black");
        look.putBoolean("showInfo", false);
        look.putBoolean("idleTranslucent", true);
        assertEquals(true, js(promise -> overlay().updateAppearance("a", look, promise)));
        runStartedServices();
        assertEquals(app.getString(R.string.fetal_move_overlay_tap), counter().getText().toString());
        // 0.5 is the service's idle alpha, shown because idleTranslucent is on and no tap has
        // happened.
        assertEquals(0.5f, counter().getAlpha(), 0);
        assertEquals(app.getResources().getDimensionPixelSize(R.dimen.fetal_move_overlay_medium),
                counter().getLayoutParams().width);
        assertEquals(app.getColor(R.color.overlay_black),
                ((GradientDrawable) counter().getBackground()).getColor().getDefaultColor());
    }

    @Test
    public void finishKeepsQueuedClicksForSyncWhileDiscardAndTerminateDropThem() throws Exception {
        start("a", inAnHour);
        counter().performClick();
        // Finishing removes the counter and leaves no active session, but the one queued click
        // stays for sync.
        js(promise -> overlay().finishSession("a", false, promise));
        runStartedServices();
        assertNull(counter());
        assertEquals(false, js(promise -> overlay().isSessionActive("a", promise)));
        assertNull(js(overlay()::getActiveSession));
        assertEquals(1, events("a").size());

        start("b", inAnHour);
        counter().performClick();
        // Discarding removes the counter and drops the queued click.
        js(promise -> overlay().discardSession("b", promise));
        runStartedServices();
        assertNull(counter());
        assertEquals(0, events("b").size());

        start("c", inAnHour);
        counter().performClick();
        // terminateSession takes no key and ends whichever session is active; it drops c's click,
        // while a's finished queue keeps its one event.
        assertEquals("c", ((WritableMap) js(overlay()::getActiveSession)).getString("recordKey"));
        assertEquals(true, js(overlay()::terminateSession));
        runStartedServices();
        assertNull(counter());
        assertNull(js(overlay()::getActiveSession));
        assertEquals(0, events("c").size());
        assertEquals(1, events("a").size());
    }

    @Test
    public void theCounterGoesWhenTheSessionEnds() throws Exception {
        // The end is one second ahead. The real sleep is needed because endTime is compared with
        // System.currentTimeMillis, which idle does not move; idle then lets the posted end check
        // run.
        long end = System.currentTimeMillis() + 1000;
        start("a", end);
        counter().performClick();
        runStartedServices();
        Thread.sleep(Math.max(0, end - System.currentTimeMillis()) + 50);
        idle(1000);
        assertNull(counter());
        assertEquals(FetalMoveOverlayRepository.STATE_FINISHED, new FetalMoveOverlayRepository(app).getSession("a").state);
    }

    @Test
    public void aRunningSessionKeepsBackgroundTimeOutOfTheHotStartThresholdAcrossAProcessStart() throws Exception {
        // HomeActivity is set up so the foreground tracker sees the app in front before it is
        // paused and stopped with a session running.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        start("a", inAnHour);
        home.pause().stop();
        idle(120_000);
        // Two minutes spent in the background count as 0 seconds while the overlay session runs.
        assertEquals(0, AppForegroundTracker.getInstance().getBackgroundSecondsFor(home.get()));

        // Renewing the registry and running onCreate again imitates a new process; the exclusion
        // comes back from the database, where session a is still running.
        renew(BackgroundTimingExclusionRegistry.getInstance());
        app.onCreate();
        assertTrue(BackgroundTimingExclusionRegistry.getInstance().isExcluded());
    }

    /**
     * A minimal session row with the default medium size and sky color.
     */
    private static Session session(String recordKey, long startTime, long endTime) {
        Session session = new Session();
        session.recordKey = recordKey;
        session.sessionId = recordKey;
        session.babyKey = "";
        session.startTime = startTime;
        session.endTime = endTime;
        session.overlaySize = "medium";
        session.overlayColor = "sky";
        return session;
    }

    @Test
    public void repositoryKeepsOneRunningSessionAndItsQueueUntilSynced() {
        FetalMoveOverlayRepository repository = new FetalMoveOverlayRepository(app);
        assertTrue(repository.startSession(session("a", startTime, inAnHour)));
        // While a is running, b cannot start.
        assertFalse(repository.startSession(session("b", startTime, inAnHour)));
        // A click before startTime is refused.
        assertFalse(repository.appendClick("a", startTime - 1).queued);
        // Accepted clicks number 1, 2, 3 in order.
        for (int i = 0; i < 3; i++) assertEquals(i + 1, repository.appendClick("a", startTime + i).seq);

        // Acknowledging up to seq 2 leaves the session running, and seq 3 is the first click still
        // pending.
        repository.acknowledge("a", 2, 2, 2);
        assertEquals(FetalMoveOverlayRepository.STATE_RUNNING, repository.getSession("a").state);
        assertEquals(3, repository.getPendingBatches(10).get(0).clicks.get(0).seq);

        // A click at endTime is refused and marks the session FINISHED, and a cannot be started
        // again.
        assertFalse(repository.appendClick("a", inAnHour).queued);
        assertEquals(FetalMoveOverlayRepository.STATE_FINISHED, repository.getSession("a").state);
        assertFalse(repository.startSession(session("a", startTime, inAnHour)));
        // Acknowledging up to 2 again keeps it FINISHED while seq 3 is unsynced; acknowledging up
        // to 3 makes it SYNCED, after which b may start.
        repository.acknowledge("a", 2, 2, 2);
        assertEquals(FetalMoveOverlayRepository.STATE_FINISHED, repository.getSession("a").state);
        repository.acknowledge("a", 3, 3, 3);
        assertEquals(FetalMoveOverlayRepository.STATE_SYNCED, repository.getSession("a").state);
        assertTrue(repository.startSession(session("b", startTime, inAnHour)));
    }

    @Test
    public void aVersionOneDatabaseIsUpgradedWithTheDefaultAppearance() {
        // Builds the version-one table by hand, without the appearance columns, then opens it
        // through the repository so the upgrade runs.
        app.deleteDatabase("fetal_move_overlay.db");
        android.database.sqlite.SQLiteDatabase v1 = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(
                app.getDatabasePath("fetal_move_overlay.db"), null);
        v1.execSQL("CREATE TABLE overlay_sessions (record_key TEXT PRIMARY KEY, session_id TEXT NOT NULL,"
                + " user_id INTEGER NOT NULL, baby_key TEXT, start_time INTEGER NOT NULL, end_time INTEGER NOT NULL,"
                + " state TEXT NOT NULL, next_seq INTEGER NOT NULL, confirmed_click_count INTEGER NOT NULL,"
                + " confirmed_valid_count INTEGER NOT NULL, vibration_on INTEGER NOT NULL,"
                + " created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL)");
        // A running row with next_seq 1 and zero confirmed counts.
        v1.execSQL("INSERT INTO overlay_sessions VALUES ('a', 's', 7, '', ?, ?, 'RUNNING', 1, 0, 0, 1, 0, 0)",
                new Object[]{startTime, inAnHour});
        v1.setVersion(1);
        v1.close();
        Session upgraded = new FetalMoveOverlayRepository(app).getSession("a");
        assertEquals("medium", upgraded.overlaySize);
        assertEquals("sky", upgraded.overlayColor);
        assertFalse(upgraded.idleTranslucent);
        assertTrue(upgraded.showInfo);
    }
}
