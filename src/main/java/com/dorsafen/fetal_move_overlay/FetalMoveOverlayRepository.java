/*
 * Stores overlay tap-counting sessions and their queued clicks in a local SQLite database, and
 * keeps the background timing exclusion flag in step with whether any session is RUNNING. A
 * session row goes from RUNNING to FINISHED_PENDING_SYNC, either by an explicit finish or once its
 * end_time has passed, then to SYNCED; it can instead go to DISCARDED, which deletes its clicks.
 * Each click gets a per-session sequence number taken from next_seq. getPendingBatches reads the
 * queued clicks for upload, and acknowledge deletes those up to the accepted seq and stores the
 * confirmed counts. The data methods are synchronized on the instance, and the private Locked
 * helpers rely on that lock and on the database their caller passes in.
 */
package com.dorsafen.fetal_move_overlay;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

final class FetalMoveOverlayRepository extends SQLiteOpenHelper {
  /**
   * Values of the state column. Only a RUNNING session accepts clicks, and at most one RUNNING
   * session is admitted by startSession.
   */
  static final String STATE_RUNNING = "RUNNING";
  static final String STATE_FINISHED = "FINISHED_PENDING_SYNC";
  static final String STATE_SYNCED = "SYNCED";
  static final String STATE_DISCARDED = "DISCARDED";

  FetalMoveOverlayRepository(Context context) {
    // Version 2 is the schema built by onCreate. Passing the application context keeps the helper
    // from holding on to an Activity.
    super(context.getApplicationContext(), "fetal_move_overlay.db", null, 2);
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    // record_key is the primary key, so each key has at most one session row. next_seq is the
    // sequence number the next click will get. The confirmed counts hold values supplied by the
    // caller, not counts of local rows.
    db.execSQL("CREATE TABLE overlay_sessions ("
        + "record_key TEXT PRIMARY KEY,"
        + "session_id TEXT NOT NULL,"
        + "user_id INTEGER NOT NULL,"
        + "baby_key TEXT,"
        + "start_time INTEGER NOT NULL,"
        + "end_time INTEGER NOT NULL,"
        + "state TEXT NOT NULL,"
        + "next_seq INTEGER NOT NULL,"
        + "confirmed_click_count INTEGER NOT NULL,"
        + "confirmed_valid_count INTEGER NOT NULL,"
        + "vibration_on INTEGER NOT NULL,"
        + "overlay_size TEXT NOT NULL DEFAULT 'medium',"
        + "overlay_color TEXT NOT NULL DEFAULT 'sky',"
        + "idle_translucent INTEGER NOT NULL DEFAULT 0,"
        + "show_info INTEGER NOT NULL DEFAULT 1,"
        + "created_at INTEGER NOT NULL,"
        + "updated_at INTEGER NOT NULL)");
    // The composite key stops a seq from repeating within one session, so a duplicate insert fails
    // and returns -1.
    db.execSQL("CREATE TABLE overlay_clicks ("
        + "record_key TEXT NOT NULL,"
        + "seq INTEGER NOT NULL,"
        + "click_time INTEGER NOT NULL,"
        + "created_at INTEGER NOT NULL,"
        + "PRIMARY KEY(record_key, seq))");
    db.execSQL("CREATE INDEX overlay_clicks_record_idx ON overlay_clicks(record_key, seq)");
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Version 1 databases lack the appearance columns, so they are added with the same defaults as
    // in onCreate and old rows get the default look.
    if (oldVersion < 2) {
      db.execSQL("ALTER TABLE overlay_sessions ADD COLUMN overlay_size TEXT NOT NULL DEFAULT 'medium'");
      db.execSQL("ALTER TABLE overlay_sessions ADD COLUMN overlay_color TEXT NOT NULL DEFAULT 'sky'");
      db.execSQL("ALTER TABLE overlay_sessions ADD COLUMN idle_translucent INTEGER NOT NULL DEFAULT 0");
      db.execSQL("ALTER TABLE overlay_sessions ADD COLUMN show_info INTEGER NOT NULL DEFAULT 1");
    }
  }

  /**
   * Returns true when the keyed session is already RUNNING, after applying the new appearance, or
   * when a new row is inserted. Returns false when a different session is RUNNING, when an ended
   * session with this key still has unsent clicks, or when the insert fails.
   */
  synchronized boolean startSession(Session incoming) {
    SQLiteDatabase db = getWritableDatabase();
    // Overdue sessions are expired first, so a session that has run out does not count as RUNNING
    // below.
    finishExpiredLocked(db, System.currentTimeMillis());
    Session existing = getSessionLocked(db, incoming.recordKey);
    if (existing != null) {
      if (STATE_RUNNING.equals(existing.state)) {
        updateAppearanceLocked(db, incoming.recordKey, incoming.overlaySize,
            incoming.overlayColor, incoming.idleTranslucent, incoming.showInfo);
        syncTimingExclusionLocked(db);
        return true;
      }
      // An ended session that still holds clicks is kept, so those clicks can still upload, and
      // the key cannot be restarted yet.
      if (countClicksLocked(db, incoming.recordKey) > 0) {
        syncTimingExclusionLocked(db);
        return false;
      }
      // An ended session with no clicks is removed so that the insert below can reuse its primary
      // key.
      db.delete("overlay_sessions", "record_key=?", new String[]{incoming.recordKey});
    }
    Session active = getLatestSessionLocked(db, STATE_RUNNING);
    // Enforces a single RUNNING session across all keys.
    if (active != null && !active.recordKey.equals(incoming.recordKey)) {
      syncTimingExclusionLocked(db);
      return false;
    }

    long now = System.currentTimeMillis();
    ContentValues values = new ContentValues();
    values.put("record_key", incoming.recordKey);
    values.put("session_id", incoming.sessionId);
    values.put("user_id", incoming.userId);
    values.put("baby_key", incoming.babyKey);
    values.put("start_time", incoming.startTime);
    values.put("end_time", incoming.endTime);
    values.put("state", STATE_RUNNING);
    // Sequence numbers start at 1 for each new session.
    values.put("next_seq", 1);
    values.put("confirmed_click_count", incoming.confirmedClickCount);
    values.put("confirmed_valid_count", incoming.confirmedValidCount);
    values.put("vibration_on", incoming.vibrationOn ? 1 : 0);
    values.put("overlay_size", incoming.overlaySize);
    values.put("overlay_color", incoming.overlayColor);
    values.put("idle_translucent", incoming.idleTranslucent ? 1 : 0);
    values.put("show_info", incoming.showInfo ? 1 : 0);
    values.put("created_at", now);
    values.put("updated_at", now);
    // insert returns -1 on failure instead of throwing.
    boolean inserted = db.insert("overlay_sessions", null, values) != -1L;
    syncTimingExclusionLocked(db);
    return inserted;
  }

  /**
   * Queues a click only if the session is RUNNING and startTime <= clickTime < endTime. Example: a
   * session with startTime 1000, endTime 5000, nextSeq 3 and confirmedClickCount 10, with two
   * clicks already queued, gets a click at 2000 stored as seq 3; next_seq becomes 4 and
   * displayClickCount is 10 + 3 = 13.
   */
  synchronized AppendResult appendClick(String recordKey, long clickTime) {
    AppendResult result = new AppendResult();
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      Session session = getSessionLocked(db, recordKey);
      if (session == null || !STATE_RUNNING.equals(session.state)) {
        if (session != null && clickTime >= session.endTime) {
          markFinishedLocked(db, recordKey);
        }
        return result;
      }
      // A click at or after endTime marks the session finished and commits that change. A click
      // before startTime changes nothing.
      if (clickTime < session.startTime || clickTime >= session.endTime) {
        if (clickTime >= session.endTime) {
          markFinishedLocked(db, recordKey);
          db.setTransactionSuccessful();
        }
        return result;
      }

      long now = System.currentTimeMillis();
      ContentValues click = new ContentValues();
      click.put("record_key", recordKey);
      click.put("seq", session.nextSeq);
      click.put("click_time", clickTime);
      click.put("created_at", now);
      // If the insert fails, no success mark is set, so the transaction rolls back.
      if (db.insert("overlay_clicks", null, click) == -1L) return result;

      ContentValues update = new ContentValues();
      update.put("next_seq", session.nextSeq + 1);
      update.put("updated_at", now);
      db.update("overlay_sessions", update, "record_key=?", new String[]{recordKey});
      result.queued = true;
      result.seq = session.nextSeq;
      // The count includes the click just inserted, because the query runs inside the same
      // transaction.
      result.displayClickCount = session.confirmedClickCount + countClicksLocked(db, recordKey);
      result.displayValidCount = session.confirmedValidCount;
      db.setTransactionSuccessful();
      return result;
    } finally {
      // endTransaction commits only if setTransactionSuccessful was called; otherwise every write
      // since beginTransaction is rolled back.
      db.endTransaction();
    }
  }

  /**
   * limit caps the number of sessions, not clicks. Returns RUNNING or finished sessions that have
   * queued clicks, oldest start_time first, each with its clicks in ascending seq order.
   */
  synchronized List<Batch> getPendingBatches(int limit) {
    SQLiteDatabase db = getWritableDatabase();
    // Expiring first means an overdue session shows as FINISHED_PENDING_SYNC in
    // batch.session.state.
    finishExpiredLocked(db, System.currentTimeMillis());
    ArrayList<Batch> batches = new ArrayList<>();
    Cursor sessions = db.rawQuery(
        "SELECT s.* FROM overlay_sessions s "
            + "WHERE s.state IN (?,?) AND EXISTS("
            + "SELECT 1 FROM overlay_clicks c WHERE c.record_key=s.record_key"
            + ") ORDER BY s.start_time ASC LIMIT ?",
        new String[]{STATE_RUNNING, STATE_FINISHED, String.valueOf(limit)});
    try {
      while (sessions.moveToNext()) {
        Batch batch = new Batch();
        batch.session = readSession(sessions);
        Cursor clicks = db.rawQuery(
            "SELECT record_key,seq,click_time FROM overlay_clicks WHERE record_key=? ORDER BY seq ASC",
            new String[]{batch.session.recordKey});
        try {
          while (clicks.moveToNext()) {
            Click click = new Click();
            click.recordKey = clicks.getString(0);
            click.seq = clicks.getLong(1);
            click.clickTime = clicks.getLong(2);
            batch.clicks.add(click);
          }
        } finally {
          clicks.close();
        }
        batches.add(batch);
      }
    } finally {
      sessions.close();
    }
    return batches;
  }

  /**
   * Clicks queued after the uploaded batch have larger seqs, so they survive the delete. Example:
   * with seqs 1 to 5 queued, acceptedMaxSeq 3 leaves seqs 4 and 5 queued. The confirmed counts are
   * overwritten, not added to.
   */
  synchronized void acknowledge(
      String recordKey,
      long acceptedMaxSeq,
      int confirmedClickCount,
      int confirmedValidCount) {
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      db.delete(
          "overlay_clicks",
          "record_key=? AND seq<=?",
          new String[]{recordKey, String.valueOf(acceptedMaxSeq)});
      ContentValues update = new ContentValues();
      update.put("confirmed_click_count", confirmedClickCount);
      update.put("confirmed_valid_count", confirmedValidCount);
      update.put("updated_at", System.currentTimeMillis());
      Session session = getSessionLocked(db, recordKey);
      // Only a finished session that has no clicks left becomes SYNCED; a RUNNING session keeps
      // its state while its clicks drain.
      if (session != null
          && STATE_FINISHED.equals(session.state)
          && countClicksLocked(db, recordKey) == 0) {
        update.put("state", STATE_SYNCED);
      }
      db.update("overlay_sessions", update, "record_key=?", new String[]{recordKey});
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Sets the state whatever it was before. Finishing keeps the queued clicks for upload;
   * discarding deletes them.
   */
  synchronized void finishSession(String recordKey, boolean discard) {
    SQLiteDatabase db = getWritableDatabase();
    ContentValues update = new ContentValues();
    update.put("state", discard ? STATE_DISCARDED : STATE_FINISHED);
    update.put("updated_at", System.currentTimeMillis());
    db.update("overlay_sessions", update, "record_key=?", new String[]{recordKey});
    if (discard) {
      db.delete("overlay_clicks", "record_key=?", new String[]{recordKey});
    }
    syncTimingExclusionLocked(db);
  }

  synchronized void discardSession(String recordKey) {
    finishSession(recordKey, true);
  }

  /**
   * Applies only to a RUNNING session whose user, baby key and start time match the stored row. It
   * updates the end time, the confirmed counts, the vibration setting and the appearance. Returns
   * false on any mismatch.
   */
  synchronized boolean refreshSession(Session incoming) {
    SQLiteDatabase db = getWritableDatabase();
    Session current = getSessionLocked(db, incoming.recordKey);
    if (current == null || !STATE_RUNNING.equals(current.state)
        || current.userId != incoming.userId
        || !sameValue(current.babyKey, incoming.babyKey)
        || current.startTime != incoming.startTime) {
      return false;
    }

    ContentValues update = new ContentValues();
    update.put("end_time", incoming.endTime);
    update.put("confirmed_click_count", incoming.confirmedClickCount);
    update.put("confirmed_valid_count", incoming.confirmedValidCount);
    update.put("vibration_on", incoming.vibrationOn ? 1 : 0);
    // Same mapping as in updateAppearanceLocked: for example, "small" is stored as "medium" and
    // "red" is stored as "sky".
    update.put("overlay_size", "large".equals(incoming.overlaySize) ? "large" : "medium");
    update.put("overlay_color", "pink".equals(incoming.overlayColor)
        || "black".equals(incoming.overlayColor) ? incoming.overlayColor : "sky");
    update.put("idle_translucent", incoming.idleTranslucent ? 1 : 0);
    update.put("show_info", incoming.showInfo ? 1 : 0);
    update.put("updated_at", System.currentTimeMillis());
    return db.update("overlay_sessions", update, "record_key=?",
        new String[]{incoming.recordKey}) > 0;
  }

  /**
   * Discards the newest RUNNING session and deletes its clicks in one transaction. Returns true
   * whether or not a session was running.
   */
  synchronized boolean terminateActiveSession() {
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      Session active = getLatestSessionLocked(db, STATE_RUNNING);
      if (active != null) {
        ContentValues update = new ContentValues();
        update.put("state", STATE_DISCARDED);
        update.put("updated_at", System.currentTimeMillis());
        db.update("overlay_sessions", update, "record_key=?",
            new String[]{active.recordKey});
        db.delete("overlay_clicks", "record_key=?", new String[]{active.recordKey});
      }
      // Runs even when no session was found, so the exclusion flag is corrected either way.
      syncTimingExclusionLocked(db);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
    return true;
  }

  /**
   * Returns false unless the session exists, is RUNNING and a row was updated.
   */
  synchronized boolean updateAppearance(
      String recordKey,
      String overlaySize,
      String overlayColor,
      boolean idleTranslucent,
      boolean showInfo) {
    SQLiteDatabase db = getWritableDatabase();
    Session current = getSessionLocked(db, recordKey);
    if (current == null || !STATE_RUNNING.equals(current.state)) return false;
    return updateAppearanceLocked(
        db, recordKey, overlaySize, overlayColor, idleTranslucent, showInfo) > 0;
  }

  synchronized Session getSession(String recordKey) {
    // A writable handle is needed because expiring overdue sessions updates rows.
    SQLiteDatabase db = getWritableDatabase();
    finishExpiredLocked(db, System.currentTimeMillis());
    return getSessionLocked(db, recordKey);
  }

  synchronized Session getLatestRunningSession() {
    SQLiteDatabase db = getWritableDatabase();
    finishExpiredLocked(db, System.currentTimeMillis());
    Session session = getLatestSessionLocked(db, STATE_RUNNING);
    // The exclusion flag is set on every call, even when nothing expired, so this method also
    // re-syncs the flag.
    FetalMoveOverlayTimingExclusion.setSessionRunning(session != null);
    return session;
  }

  /**
   * Confirmed count plus locally queued clicks; returns 0 for an unknown key. Overdue sessions are
   * not expired here.
   */
  synchronized int getDisplayClickCount(String recordKey) {
    SQLiteDatabase db = getReadableDatabase();
    Session session = getSessionLocked(db, recordKey);
    return session == null ? 0 : session.confirmedClickCount
        + countClicksLocked(db, recordKey);
  }

  /**
   * Checks for queued clicks across all sessions.
   */
  synchronized boolean hasPendingClicks() {
    SQLiteDatabase db = getReadableDatabase();
    Cursor cursor = db.rawQuery("SELECT 1 FROM overlay_clicks LIMIT 1", null);
    try {
      return cursor.moveToFirst();
    } finally {
      cursor.close();
    }
  }

  synchronized boolean hasPendingClicks(String recordKey) {
    return countClicksLocked(getReadableDatabase(), recordKey) > 0;
  }

  /**
   * Uses end_time <= now, which matches the clickTime >= endTime bound in appendClick: a session
   * ending at 5000 is finished when now is 5000.
   */
  private void finishExpiredLocked(SQLiteDatabase db, long now) {
    ContentValues values = new ContentValues();
    values.put("state", STATE_FINISHED);
    values.put("updated_at", now);
    int rows = db.update(
        "overlay_sessions",
        values,
        "state=? AND end_time<=?",
        new String[]{STATE_RUNNING, String.valueOf(now)});
    // The flag is re-synced only when some row actually changed state.
    if (rows > 0) syncTimingExclusionLocked(db);
  }

  private void markFinishedLocked(SQLiteDatabase db, String recordKey) {
    ContentValues values = new ContentValues();
    values.put("state", STATE_FINISHED);
    values.put("updated_at", System.currentTimeMillis());
    db.update("overlay_sessions", values, "record_key=?", new String[]{recordKey});
    syncTimingExclusionLocked(db);
  }

  /**
   * Begins or ends the exclusion according to whether any RUNNING row exists, and is called after
   * each state change.
   */
  private void syncTimingExclusionLocked(SQLiteDatabase db) {
    Session active = getLatestSessionLocked(db, STATE_RUNNING);
    FetalMoveOverlayTimingExclusion.setSessionRunning(active != null);
  }

  private int updateAppearanceLocked(
      SQLiteDatabase db,
      String recordKey,
      String overlaySize,
      String overlayColor,
      boolean idleTranslucent,
      boolean showInfo) {
    ContentValues values = new ContentValues();
    // Size is stored only as "large" or "medium", and color only as "pink", "black" or "sky". Any
    // other value, including null, falls back to "medium" or "sky".
    values.put("overlay_size", "large".equals(overlaySize) ? "large" : "medium");
    values.put("overlay_color", "pink".equals(overlayColor)
        || "black".equals(overlayColor) ? overlayColor : "sky");
    values.put("idle_translucent", idleTranslucent ? 1 : 0);
    values.put("show_info", showInfo ? 1 : 0);
    values.put("updated_at", System.currentTimeMillis());
    // Returns the number of rows updated: 0 if the key is absent, otherwise 1.
    return db.update("overlay_sessions", values, "record_key=?", new String[]{recordKey});
  }

  private int countClicksLocked(SQLiteDatabase db, String recordKey) {
    Cursor cursor = db.rawQuery(
        "SELECT COUNT(*) FROM overlay_clicks WHERE record_key=?",
        new String[]{recordKey});
    try {
      // COUNT(*) always yields one row; the 0 is only a fallback.
      return cursor.moveToFirst() ? cursor.getInt(0) : 0;
    } finally {
      cursor.close();
    }
  }

  private boolean sameValue(String left, String right) {
    // Null-safe equality: two nulls are equal, and a null never equals a non-null.
    return left == null ? right == null : left.equals(right);
  }

  private Session getSessionLocked(SQLiteDatabase db, String recordKey) {
    Cursor cursor = db.rawQuery(
        "SELECT * FROM overlay_sessions WHERE record_key=?", new String[]{recordKey});
    try {
      return cursor.moveToFirst() ? readSession(cursor) : null;
    } finally {
      cursor.close();
    }
  }

  private Session getLatestSessionLocked(SQLiteDatabase db, String state) {
    Cursor cursor = db.rawQuery(
        "SELECT * FROM overlay_sessions WHERE state=? ORDER BY start_time DESC LIMIT 1",
        new String[]{state});
    try {
      return cursor.moveToFirst() ? readSession(cursor) : null;
    } finally {
      cursor.close();
    }
  }

  /**
   * Reads columns by name, so the column order of SELECT * does not matter. getColumnIndexOrThrow
   * throws IllegalArgumentException if a column is missing.
   */
  private Session readSession(Cursor cursor) {
    Session session = new Session();
    session.recordKey = cursor.getString(cursor.getColumnIndexOrThrow("record_key"));
    session.sessionId = cursor.getString(cursor.getColumnIndexOrThrow("session_id"));
    session.userId = cursor.getLong(cursor.getColumnIndexOrThrow("user_id"));
    session.babyKey = cursor.getString(cursor.getColumnIndexOrThrow("baby_key"));
    session.startTime = cursor.getLong(cursor.getColumnIndexOrThrow("start_time"));
    session.endTime = cursor.getLong(cursor.getColumnIndexOrThrow("end_time"));
    session.state = cursor.getString(cursor.getColumnIndexOrThrow("state"));
    session.nextSeq = cursor.getLong(cursor.getColumnIndexOrThrow("next_seq"));
    session.confirmedClickCount =
        cursor.getInt(cursor.getColumnIndexOrThrow("confirmed_click_count"));
    session.confirmedValidCount =
        cursor.getInt(cursor.getColumnIndexOrThrow("confirmed_valid_count"));
    // Integer flags are read as true when nonzero.
    session.vibrationOn = cursor.getInt(cursor.getColumnIndexOrThrow("vibration_on")) != 0;
    session.overlaySize = cursor.getString(cursor.getColumnIndexOrThrow("overlay_size"));
    session.overlayColor = cursor.getString(cursor.getColumnIndexOrThrow("overlay_color"));
    session.idleTranslucent =
        cursor.getInt(cursor.getColumnIndexOrThrow("idle_translucent")) != 0;
    session.showInfo = cursor.getInt(cursor.getColumnIndexOrThrow("show_info")) != 0;
    return session;
  }

  /**
   * In-memory copy of one overlay_sessions row, filled by readSession or supplied by the caller
   * for start and refresh.
   */
  static final class Session {
    String recordKey;
    String sessionId;
    long userId;
    String babyKey;
    long startTime;
    long endTime;
    String state;
    long nextSeq;
    int confirmedClickCount;
    int confirmedValidCount;
    boolean vibrationOn;
    String overlaySize;
    String overlayColor;
    boolean idleTranslucent;
    boolean showInfo;
  }

  /**
   * One upload unit: a session together with its queued clicks.
   */
  static final class Batch {
    Session session;
    List<Click> clicks = new ArrayList<>();
  }

  static final class Click {
    String recordKey;
    long seq;
    long clickTime;
  }

  /**
   * When the click is not queued, every field keeps its default: false or 0.
   */
  static final class AppendResult {
    boolean queued;
    long seq;
    int displayClickCount;
    int displayValidCount;
  }
}
