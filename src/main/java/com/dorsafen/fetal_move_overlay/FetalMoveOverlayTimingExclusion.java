/*
 * Mirrors whether an overlay session is RUNNING into the shared timing exclusion registry under a
 * fixed owner name. restore reloads that state from the database.
 */
package com.dorsafen.fetal_move_overlay;

import android.content.Context;

import com.dorsafen.fetalmovementlemon.BackgroundTimingExclusionRegistry;

public final class FetalMoveOverlayTimingExclusion {
  private static final String OWNER = "fetal_move_overlay";

  private FetalMoveOverlayTimingExclusion() {}

  public static void restore(Context context) {
    FetalMoveOverlayRepository repository = new FetalMoveOverlayRepository(context);
    try {
      setSessionRunning(repository.getLatestRunningSession() != null);
    } finally {
      repository.close();
    }
  }

  /**
   * The same owner name is used for begin and end, so both calls refer to one exclusion.
   */
  static void setSessionRunning(boolean running) {
    BackgroundTimingExclusionRegistry registry =
        BackgroundTimingExclusionRegistry.getInstance();
    if (running) {
      registry.beginExclusion(OWNER);
    } else {
      registry.endExclusion(OWNER);
    }
  }
}
