/*
 * Checks whether an incoming intent belongs to the GDT download flow. If it does, a copy of the
 * intent is sent to the in-app download service, named by its class.
 */
package com.dorsafen.fetalmovementlemon.ad;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

public final class GdtDownloadIntentHandler {
    private static final String TAG = "GdtDownloadIntentHandler";
    private static final String GDT_APP_ID_EXTRA = "GDT_APPID";

    private GdtDownloadIntentHandler() {
    }

    public static boolean handle(Context context, Intent intent) {
        // An intent counts only if it has a non-empty action and the GDT_APPID extra. Anything
        // else returns false, so the caller can go on handling it.
        if (intent == null || TextUtils.isEmpty(intent.getAction()) || !intent.hasExtra(GDT_APP_ID_EXTRA)) {
            return false;
        }

        try {
            // The copy keeps the original action and extras. Only the target component changes, so
            // the service gets the same request.
            Intent serviceIntent = new Intent(intent);
            serviceIntent.setClassName(context, "com.qq.e.comm.DownloadService");
            context.startService(serviceIntent);
            Log.d(TAG, "forwarded GDT download action=" + intent.getAction());
        } catch (Exception e) {
            Log.e(TAG, "failed to forward GDT download action", e);
        }

        // Returns true even if starting the service threw, because the intent was still recognised
        // as a GDT one.
        return true;
    }
}
