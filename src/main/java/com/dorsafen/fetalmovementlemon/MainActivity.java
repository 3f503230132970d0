/*
 * Decides where the app starts. If acceptance of the terms is stored in SharedPreferences, or a
 * legacy database file marks an upgrade, it forwards the launching intent to HomeActivity.
 * Otherwise it shows an agreement dialog. Accepting saves the flag and goes home; declining shows
 * a second dialog, whose decline opens PreviewActivity instead. The dialog text carries clickable
 * phrases that open bundled HTML pages in WebViewActivity.
 */
package com.dorsafen.fetalmovementlemon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.xubo.statusbarutils.StatusBarUtils;
import com.dorsafen.fetalmovementlemon.preview.PreviewActivity;

import java.io.File;

// this dummy activity is just used to choose first activity preview or home
public class MainActivity extends Activity {

    /**
     * Launching intent, kept so goHomeActivity can forward its action, data and extras to
     * HomeActivity; replaced by each new intent.
     */
    private Intent intent = null;
    /**
     * Limits goHomeActivity to one navigation per intent.
     */
    private boolean homeNavigationStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.launch_screen);

        try {
            StatusBarUtils.setStatusBarTransparenLight(this);
        } catch (Exception e) {
            Log.e("MainActivity", "setStatusBarError", e);
        }

        intent = getIntent();
        checkSCAccept();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        this.intent = intent;
        // A new intent clears the guard so it can be forwarded in turn, then the whole acceptance
        // check runs again.
        homeNavigationStarted = false;
        checkSCAccept();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // ignore KEY_BACK and KEY_HOME
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) return true;
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Checks in order: stored acceptance, then a legacy database file, then the agreement dialog.
     * An exception anywhere falls back to the dialog, so unreadable state asks again rather than
     * skipping the terms.
     */
    private void checkSCAccept() {
        try {
            Context context = this.getApplicationContext();
            SharedPreferences pref = context.getSharedPreferences(
                    "scAcceptState",
                    MODE_PRIVATE
            );
            if (pref != null) {
                boolean scAccept = pref.getBoolean("accepted", false);
                if (scAccept) {
                    goHomeActivity();
                    return;
                }
            }

            // no scAcceptState, check whether we are upgrading from v1
            File v1DbFile = context.getDatabasePath("main.v1.db");
            // An existing legacy database counts as acceptance; onAccept also stores the flag, so
            // later launches take the first branch.
            if (v1DbFile != null && v1DbFile.exists()) {
                // just upgrade from v1, jump to homeActivity
                onAccept();
                return;
            }

            // first time launch, show the agreement dialog
            new Handler().postDelayed(this::showSCAlert1, 100);
        } catch (Exception e) {
            Log.e("MainActivity", "check scAcceptState error", e);
            new Handler().postDelayed(this::showSCAlert1, 100);
        }
    }

    private void goHomeActivity() {
        // Returns without starting anything once navigation has begun or the activity is closing.
        if (homeNavigationStarted || isFinishing() || isDestroyed()) {
            return;
        }

        homeNavigationStarted = true;

        // Reusing the launching intent keeps its extras, and setClass below retargets it at
        // HomeActivity; with no intent at all an empty one is used.
        Intent navigation = intent != null ? intent : getIntent();
        if (navigation == null) {
            navigation = new Intent();
        }

        navigation.setClass(this, HomeActivity.class);
        // The flag and overridePendingTransition(0, 0) both suppress the transition animation.
        navigation.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(navigation);
        overridePendingTransition(0, 0);
        // Finishing removes this activity from the back stack, so back from HomeActivity does not
        // return here.
        finish();
    }

    private void goPreviewActivity() {
        // A fresh intent, so the launching intent's data is not passed to the preview.
        final Intent openIntent = new Intent(this, PreviewActivity.class);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        this.startActivity(openIntent);
        // Finishes 100 ms after starting the preview rather than at once.
        new Handler().postDelayed(() -> finish(), 100);
    }


    // save terms of use accept
    private void onAccept() {
        // Saves the acceptance and its time, then navigates in finally, so a failed write still
        // lets the user in. Without the flag, and without the legacy database, the dialog appears
        // again on the next launch.
        try {
            Context context = this.getApplicationContext();
            SharedPreferences pref = context.getSharedPreferences(
                    "scAcceptState",
                    MODE_PRIVATE
            );
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("accepted", true);
                // apply writes asynchronously, so the save does not hold up the navigation that
                // follows.
                editor.putLong("time", System.currentTimeMillis());
                editor.apply();
            }
        } catch (Exception e) {
            Log.e("MainActivity", "save scAcceptState error", e);
        } finally {
            goHomeActivity();
        }
    }

    // show the agreement dialog
    // 长文，收集隐私协议
    private void showSCAlert1() {
        // Confirm accepts; cancel does not exit but shows a second dialog.
        try {
            showDialog(
                    R.layout.sc_alert,
                    getSCString(getResources().getString(R.string.androidAgreeMsg)),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onAccept();
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showSCAlert2();
                        }
                    });

        } catch (Exception e) {
            Log.e("MainActivity", e.getMessage());
        }
    }

    // show @see:showSCAlert1's cancel popup
    private void showSCAlert2() {
        try {
            // The second dialog's confirm still accepts; its cancel opens the preview instead of
            // HomeActivity.
            showDialog(
                    R.layout.sc_alert2,
                    getSCString(getResources().getString(R.string.agreePopupCheckContent)),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onAccept();
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            goPreviewActivity();
                        }
                    });
        } catch (Exception e) {
            Log.e("MainActivity", e.getMessage());
        }
    }

    /**
     * Builds a non-cancelable dialog from the given layout, so back presses and outside taps
     * cannot close it and only its buttons do. The views btn_cancel, btn_confirm and message are
     * each optional; a missing one is skipped.
     */
    private void showDialog(
            int layoutResId,
            SpannableString msg,
            View.OnClickListener onConfirm,
            View.OnClickListener onCancel
    ) {
        try {
            // A delayed post can arrive after the activity has started finishing; no dialog is
            // shown then.
            if (isFinishing()) {
                return;
            }
            // 宽度是 launch_window 的80%，高度最多是屏幕高度的60%
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            
            // 创建一个简单的 AlertDialog
            final View view = View.inflate(this, layoutResId, null);
            builder.setView(view);
            
            final AlertDialog dialog = builder.create();
            dialog.show();
            
            // 获取 window 并设置尺寸
            try {
                final View parentView = findViewById(R.id.launch_window);
                if (parentView != null) {
                    // Example: a 1080 px wide launch window gives a dialog width of 864 px; if
                    // launch_window is not found, the dialog keeps its default size.
                    final int parentWidth = parentView.getWidth();
                    final int dialogWidth = (int) (parentWidth * 0.8);
                    
                    dialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                    
                    // 检查高度并调整
                    view.post(() -> {
                        final int screenHeight = getResources().getDisplayMetrics().heightPixels;
                        final int maxHeight = (int) (screenHeight * 0.6);
                        final int contentHeight = view.getHeight();
                        
                        if (contentHeight > maxHeight) {
                            dialog.getWindow().setLayout(dialogWidth, maxHeight);
                        }
                    });
                }
            } catch (Exception e) {
                Log.e("MainActivity", "setDialog width error", e);
            }



            final View btnCancel = view.findViewById(R.id.btn_cancel);
            final View btnConfirm = view.findViewById(R.id.btn_confirm);
            final TextView message = view.findViewById(R.id.message);

            if (message != null) {
                message.setText(msg);
                // Without LinkMovementMethod the ClickableSpans from getSCString would not receive
                // taps.
                message.setMovementMethod(LinkMovementMethod.getInstance());
            }

            if (btnCancel != null) {
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each button dismisses the dialog before running its callback, which
                        // receives the button view.
                        dialog.dismiss();
                        if (onCancel != null) {
                            onCancel.onClick(btnCancel);
                        }
                    }
                });
            }

            if (btnConfirm != null) {
                btnConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        if (onConfirm != null) {
                            onConfirm.onClick(btnConfirm);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.e("MainActivity", "showSCActivity error", e);
        }
    }

    private void onPrivacyLink() {
        // open the bundled page in WebViewActivity
        Intent intent = new Intent(this, WebViewActivity.class);
        // Only the privacy page name comes from a string resource; the other two pages use fixed
        // asset paths.
        String uri = "file:///android_asset/privacy/" + getString(R.string.privacyFileName);
        intent.putExtra("uri", uri);
        intent.putExtra("title", getString(R.string.privacyPolicy));
        startActivity(intent);
    }

    private void onServiceLink() {
        // open the bundled page in WebViewActivity
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("uri", "file:///android_asset/privacy/service_agreement.html");
        intent.putExtra("title", getString(R.string.serviceContract));
        startActivity(intent);
    }

    private void onChildLink() {
        // open the bundled page in WebViewActivity
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("uri", "file:///android_asset/privacy/children_info_protect.html");
        intent.putExtra("title", getString(R.string.childrenPolicy));
        startActivity(intent);
    }

    /**
     * Makes the first occurrence in msg of each of three resource phrases clickable, each opening
     * its own bundled page, drawn in a set color and without underline. A phrase that does not
     * occur is left as plain text. Example: if match1 were "Terms" in "Read Terms now", indexOf
     * gives 5 and the span covers 5 to 10.
     */
    private SpannableString getSCString(String msg) {
        SpannableString sp = new SpannableString(msg);
        String match1 = getString(R.string.serviceContract2);
        String match2 = getString(R.string.privacyPolicy2);
        String match3 = getString(R.string.childrenPolicy2);
        int start1 = msg.indexOf(match1);
        int start2 = msg.indexOf(match2);
        int start3 = msg.indexOf(match3);

        if (start2 >= 0) {
            sp.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    onPrivacyLink();
                }

                @Override
                public void updateDrawState(TextPaint paint) {
                    // Overrides the default link drawing, so the span uses this color and drops
                    // the underline.
                    paint.setColor(0xFFFF6A5C);
                    paint.setUnderlineText(false);
                }
            }, start2, start2 + match2.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        if (start1 >= 0) {
            sp.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    onServiceLink();
                }

                @Override
                public void updateDrawState(TextPaint paint) {
                    paint.setColor(0xFFFF6A5C);
                    paint.setUnderlineText(false);
                }
            }, start1, start1 + match1.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        if (start3 >= 0) {
            sp.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    onChildLink();
                }

                @Override
                public void updateDrawState(TextPaint paint) {
                    paint.setColor(0xFFFF6A5C);
                    paint.setUnderlineText(false);
                }
            }, start3, start3 + match3.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        return sp;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
