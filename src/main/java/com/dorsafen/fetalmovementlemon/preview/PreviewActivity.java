/*
 * Shows a preview screen of four feature tiles, each with a title, a data icon and an action icon.
 * The tiles in btns and the entries from getItems are matched by index: tile i shows item i.
 * Tapping tile i passes that index to showInfoDlg, which builds the items again, reads entry i and
 * opens a modal dialog titled with it. The back control starts MainActivity and finishes this
 * activity shortly afterwards.
 */
package com.dorsafen.fetalmovementlemon.preview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.xubo.statusbarutils.StatusBarUtils;
import com.dorsafen.fetalmovementlemon.MainActivity;
import com.dorsafen.fetalmovementlemon.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PreviewActivity extends Activity {
    /**
     * Filled in onCreate in the order btn0 to btn3, which must match the order of the entries from
     * getItems.
     */
    private List<PreviewItem> btns = new ArrayList<PreviewItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // A failure while styling the status bar is only logged, so the screen still opens.
            StatusBarUtils.setStatusBarTransparenLight(this);
        } catch (Exception e) {
            Log.e("LaunchActivity", "setStatusBarError", e);
        }

        setContentView(R.layout.app_preview);

        View backLaunch = findViewById(R.id.backLaunch);
        // The back control is optional in the layout, so a missing view just leaves no handler.
        if(backLaunch != null) {
            backLaunch.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    goLaunchActivity();
                }
            });
        }

        // 按照顺序存放
        btns.add(findViewById(R.id.btn0));
        btns.add(findViewById(R.id.btn1));
        btns.add(findViewById(R.id.btn2));
        btns.add(findViewById(R.id.btn3));
        List<ItemInfo> infoList = this.getItems();

        // The loop runs over btns.size(), not over the item list. With four tiles and four items,
        // infoList.get(i) stays in range, but a fifth tile with no matching item would throw
        // IndexOutOfBoundsException.
        for(int i=0; i<this.btns.size(); i++){
            ItemInfo infoItem = infoList.get(i);
            PreviewItem btnItem = this.btns.get(i);

            btnItem.setTitle(infoItem.title);

            // 一定要按照顺序Icon和Action的值。
            btnItem.setImage(infoItem.iconImage, infoItem.actionImage);

            // The loop index is copied into a final local so each anonymous listener captures its
            // own value, for example 2 for btn2.
            final int index = i;
            btnItem.setOnClickListener(new View.OnClickListener(){
                public void onClick(View view) {
                    showInfoDlg(index);
                }
            });
        }
    }

    /**
     * Builds the item list again and reads entry index, so index must be 0 to 3. Any exception
     * while building the dialog is caught and logged, not thrown.
     */
    private void showInfoDlg(int index) {
        ItemInfo itemInfo = this.getItems().get(index);

        try {
            // Returns early when the activity is finishing, because showing a dialog then can
            // fail.
            if (this.isFinishing()) {
                return;
            }

            AlertDialog.Builder confirmInfo = new AlertDialog.Builder(this);
            // The dialog is not cancelable, so back presses and outside taps don't close it; only
            // the two buttons do.
            confirmInfo.setCancelable(false);
            View view = View.inflate(this, R.layout.preview_alert, null);
            confirmInfo.setView(view);
            final AlertDialog dialog = confirmInfo.create();
            // show() must come before the width is set, because the dialog window is laid out when
            // it is shown and would override an earlier size.
            dialog.show();

            try {

                // 设置宽度
                View panel = this.findViewById(R.id.app_preview);

                if (panel != null) {
                    // The dialog width is 80% of the preview root's current width: a 1080 px panel
                    // gives 864 px. The height stays WRAP_CONTENT.
                    int width = (int)(panel.getWidth() * 0.8);
                    dialog.getWindow().setLayout(width,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                }

            } catch (Exception e) {
                Log.e("PreviewActivity", "setDialog width error", e);
            }

            View btnAccept = view.findViewById(R.id.btn_accept);
            View btnCancel = view.findViewById(R.id.btn_cancel);
            TextView itemTitle = view.findViewById(R.id.itemTitle);

            if(itemTitle != null) {
                itemTitle.setText(itemInfo.title);
            }

            // Both buttons only dismiss the dialog, and each is wired only if the inflated layout
            // has it.
            if(btnAccept != null) {
                btnAccept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }

            if(btnCancel != null) {
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        } catch (Exception e) {
            Log.e("PreviewActivity", "showSCActivity error", e);
        }
    }

    /**
     * Starts MainActivity with no transition animation. finish() is posted with a 100 ms delay on
     * a Handler for the current (main) thread's looper, so this activity closes after the new one
     * has started.
     */
    private void goLaunchActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        this.startActivity(intent);

        new Handler().postDelayed(() -> {
            finish();
        }, 100);
    }

    /**
     * Returns a new fixed-size list of four entries on each call, with titles read from string
     * resources. Each entry lists the data icon first and then the action icon.
     */
    private List<ItemInfo> getItems() {
        // ICON的格式： 第一个Data/第二个Action
        return Arrays.asList(
            new ItemInfo(this.getString(R.string.fetalMove), R.drawable.heart_blue, R.drawable.add_blue),
            new ItemInfo(this.getString(R.string.contraction), R.drawable.counter_pink, R.drawable.add_pink),
            new ItemInfo(this.getString(R.string.fetalWeight), R.drawable.weight_blue, R.drawable.add_blue),
            new ItemInfo(this.getString(R.string.preProduction), R.drawable.pre_production_package_pink, R.drawable.add_pink)
        );
    }

    /**
     * Holds a title and two drawable resource IDs. They are unboxed when passed to
     * PreviewItem.setImage, so they must not be null.
     */
    private class ItemInfo {
        public String title;
        public Integer iconImage;
        public Integer actionImage;

        ItemInfo(String title, Integer iconImage, Integer actionImage) {
            this.title = title;
            this.iconImage = iconImage;
            this.actionImage = actionImage;
        }
    }

    /**
     * Only calls through to the superclass. No listeners or handlers are released here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
