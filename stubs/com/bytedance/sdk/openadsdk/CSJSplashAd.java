// Stand-in for the CSJ ad SDK (com.bytedance.sdk.openadsdk), an ad service that is not rebuilt here:
// it serves one plain local ad so that every path of the app's splash flow runs. See README.md.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationSplashManager;

/**
 * One loaded splash ad: a solid block with the word "Ad" and a Skip button. A tap on the block is
 * a click; Skip, or the end of its countdown, closes it.
 */
public class CSJSplashAd {
    public static final int CLOSE_TYPE_SKIP = 1;
    public static final int CLOSE_TYPE_COUNTDOWN_OVER = 2;
    private static final long COUNTDOWN_MS = 5000;

    public interface SplashAdListener {
        void onSplashAdShow(CSJSplashAd ad);

        void onSplashAdClick(CSJSplashAd ad);

        void onSplashAdClose(CSJSplashAd ad, int closeType);
    }

    private final Context context;
    private final AdSlot slot;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MediationSplashManager mediationManager = new MediationSplashManager();
    private SplashAdListener listener;
    private boolean closed;

    CSJSplashAd(Context context, AdSlot slot) {
        this.context = context;
        this.slot = slot;
    }

    public void setSplashAdListener(SplashAdListener listener) {
        this.listener = listener;
    }

    /** Draws the ad into the container at the slot's accepted size and starts its countdown. */
    public void showSplashView(ViewGroup container) {
        float density = context.getResources().getDisplayMetrics().density;
        FrameLayout block = new FrameLayout(context);
        TextView ad = new TextView(context);
        ad.setText("Ad");
        ad.setTextSize(48);
        ad.setTextColor(Color.BLACK);
        ad.setGravity(Gravity.CENTER);
        ad.setBackgroundColor(0xFFFFC107);
        ad.setOnClickListener(view -> {
            if (!closed && listener != null) listener.onSplashAdClick(this);
        });
        block.addView(ad, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        TextView skip = new TextView(context);
        skip.setText("Skip");
        skip.setTextColor(Color.WHITE);
        skip.setBackgroundColor(0xFF424242);
        int padding = (int) (8 * density);
        skip.setPadding(2 * padding, padding, 2 * padding, padding);
        skip.setOnClickListener(view -> close(CLOSE_TYPE_SKIP));
        FrameLayout.LayoutParams skipParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.END);
        skipParams.setMargins(padding, 4 * padding, padding, padding);
        block.addView(skip, skipParams);

        container.addView(block, new ViewGroup.LayoutParams(
                (int) (slot.getExpressViewAcceptedWidth() * density),
                (int) (slot.getExpressViewAcceptedHeight() * density)));
        if (listener != null) listener.onSplashAdShow(this);
        handler.postDelayed(() -> close(CLOSE_TYPE_COUNTDOWN_OVER), COUNTDOWN_MS);
    }

    private void close(int closeType) {
        if (closed) return;
        closed = true;
        handler.removeCallbacksAndMessages(null);
        if (listener != null) listener.onSplashAdClose(this, closeType);
    }

    public MediationSplashManager getMediationManager() {
        return mediationManager;
    }
}
