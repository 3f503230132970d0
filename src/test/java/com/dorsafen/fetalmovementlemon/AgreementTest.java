/*
 * Checks what a first launch of MainActivity shows: the agreement dialog, its links into bundled
 * asset pages opened in WebViewActivity, acceptance stored in the scAcceptState preferences, the
 * second dialog after one decline, and the PreviewActivity reached by declining twice. Each test
 * launches MainActivity, reads the dialog's views through dialogView and follows the intents the
 * shadow activity recorded. Finding an existing main.v1.db file also counts as acceptance, and the
 * key and WebView tests check that back navigation neither skips the dialog nor leaves pages
 * early.
 */
package com.dorsafen.fetalmovementlemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsafen.fetalmovementlemon.preview.PreviewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

public class AgreementTest extends AppTest {
    /**
     * After setup, runs main-looper work that falls due within 100 ms, so steps posted at launch
     * have happened before the test looks.
     */
    private MainActivity launch(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle(100);
        return main;
    }

    private String message() {
        return ((TextView) dialogView(R.id.message)).getText().toString();
    }

    private boolean accepted() {
        // Reads false when the flag was never written.
        return app.getSharedPreferences("scAcceptState", 0).getBoolean("accepted", false);
    }

    @Test
    public void firstLaunchShowsTheAgreementWhoseLinksOpenTheBundledPages() throws Exception {
        MainActivity main = launch(null);
        assertEquals(app.getString(R.string.androidAgreeMsg), message());
        TextView message = dialogView(R.id.message);
        // Each row pairs the link text in the message with the title passed to WebViewActivity;
        // pages holds the asset file for the same index.
        int[][] links = {
                {R.string.serviceContract2, R.string.serviceContract},
                {R.string.privacyPolicy2, R.string.privacyPolicy},
                {R.string.childrenPolicy2, R.string.childrenPolicy}};
        String[] pages = {"service_agreement.html", app.getString(R.string.privacyFileName),
                "children_info_protect.html"};
        for (int i = 0; i < links.length; i++) {
            Spanned text = (Spanned) message.getText();
            // The span is looked up at the first character of the link text's first occurrence,
            // and exactly one ClickableSpan must cover it.
            int at = message().indexOf(app.getString(links[i][0]));
            ClickableSpan[] spans = text.getSpans(at, at + 1, ClickableSpan.class);
            assertEquals(1, spans.length);
            spans[0].onClick(message);
            Intent web = shadowOf(main).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), startedClass(web));
            assertEquals("file:///android_asset/privacy/" + pages[i], web.getStringExtra("uri"));
            assertEquals(app.getString(links[i][1]), web.getStringExtra("title"));
            // Opening and closing the asset throws if the page is not bundled.
            app.getAssets().open("privacy/" + pages[i]).close();
        }
        // Following every link still leaves the agreement unaccepted.
        assertFalse(accepted());
    }

    @Test
    public void confirmStoresAcceptanceAndLaterLaunchesGoStraightHome() {
        // The from extra given at launch must be passed on to HomeActivity.
        MainActivity main = launch(new Intent(Intent.ACTION_MAIN).putExtra("from", "notification"));
        dialogView(R.id.btn_confirm).performClick();
        assertTrue(accepted());
        Intent home = shadowOf(main).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), startedClass(home));
        assertEquals("notification", home.getStringExtra("from"));
        assertTrue(main.isFinishing());

        // Once accepted, a later launch goes straight to HomeActivity and shows no dialog.
        MainActivity next = launch(null);
        assertEquals(HomeActivity.class.getName(), startedClass(shadowOf(next).getNextStartedActivity()));
        assertNull(dialogView(R.id.message));
    }

    @Test
    public void anExistingV1DatabaseCountsAsAccepted() throws Exception {
        // An empty file at that path is enough to count as accepted.
        File v1 = app.getDatabasePath("main.v1.db");
        v1.getParentFile().mkdirs();
        assertTrue(v1.createNewFile());
        MainActivity main = launch(null);
        assertEquals(HomeActivity.class.getName(), startedClass(shadowOf(main).getNextStartedActivity()));
        assertTrue(accepted());
    }

    @Test
    public void declineThenAcceptInTheSecondDialogGoesHome() {
        MainActivity main = launch(null);
        // The first cancel swaps the message for the check content; confirming there accepts.
        dialogView(R.id.btn_cancel).performClick();
        assertEquals(app.getString(R.string.agreePopupCheckContent), message());
        dialogView(R.id.btn_confirm).performClick();
        assertEquals(HomeActivity.class.getName(), startedClass(shadowOf(main).getNextStartedActivity()));
        assertTrue(accepted());
    }

    @Test
    public void declineTwiceOpensThePreviewWhoseBackAsksAgain() {
        MainActivity main = launch(null);
        dialogView(R.id.btn_cancel).performClick();
        // A second cancel opens PreviewActivity and finishes MainActivity without accepting.
        dialogView(R.id.btn_cancel).performClick();
        Intent previewIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), startedClass(previewIntent));
        idle(100);
        assertTrue(main.isFinishing());
        assertFalse(accepted());

        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, previewIntent).setup().get();
        // tiles, titles, icons and actions share an index: entry i describes tile i.
        int[] tiles = {R.id.btn0, R.id.btn1, R.id.btn2, R.id.btn3};
        int[] titles = {R.string.fetalMove, R.string.contraction, R.string.fetalWeight, R.string.preProduction};
        int[] icons = {R.drawable.heart_blue, R.drawable.counter_pink, R.drawable.weight_blue,
                R.drawable.pre_production_package_pink};
        int[] actions = {R.drawable.add_blue, R.drawable.add_pink, R.drawable.add_blue, R.drawable.add_pink};
        for (int i = 0; i < tiles.length; i++) {
            TextView title = preview.findViewById(tiles[i]).findViewById(R.id.title);
            assertEquals(app.getString(titles[i]), title.getText().toString());
            ImageView icon = preview.findViewById(tiles[i]).findViewById(R.id.iconImage);
            ImageView action = preview.findViewById(tiles[i]).findViewById(R.id.actionImage);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
            assertEquals(actions[i], shadowOf(action.getDrawable()).getCreatedFromResId());

            preview.findViewById(tiles[i]).performClick();
            assertEquals(title.getText(), ((TextView) dialogView(R.id.itemTitle)).getText());
            // Even tiles are accepted and odd ones cancelled; either button must close the item
            // dialog.
            dialogView(i % 2 == 0 ? R.id.btn_accept : R.id.btn_cancel).performClick();
            assertNull(dialogView(R.id.itemTitle));
        }

        // The back launch returns to MainActivity, which shows the agreement again because nothing
        // was accepted.
        preview.findViewById(R.id.backLaunch).performClick();
        Intent back = shadowOf(preview).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), startedClass(back));
        launch(back);
        assertEquals(app.getString(R.string.androidAgreeMsg), message());
    }

    @Test
    public void backAndHomeKeysLeaveTheAgreementOpen() {
        MainActivity main = launch(null);
        // Both keys are sent down and up; neither closes the activity or the dialog.
        for (int key : new int[]{KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_HOME}) {
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        assertFalse(main.isFinishing());
        assertEquals(app.getString(R.string.androidAgreeMsg), message());
    }

    @Test
    public void webViewShowsItsPageAndBackStepsThroughHistoryThenCloses() {
        String first = "file:///android_asset/privacy/service_agreement.html";
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, new Intent(app, WebViewActivity.class)
                .putExtra("uri", first).putExtra("title", "Terms")).setup().get();
        assertEquals("Terms", ((TextView) web.findViewById(R.id.title)).getText().toString());
        WebView page = web.findViewById(R.id.webview);
        assertEquals(first, shadowOf(page).getLastLoadedUrl());

        // With two history entries the back button can go back one, to the first page, without
        // closing.
        shadowOf(page).pushEntryToHistory(first);
        shadowOf(page).pushEntryToHistory("file:///android_asset/privacy/privacy_policy.html");
        web.findViewById(R.id.back_btn).performClick();
        assertEquals(first, page.getUrl());
        assertFalse(web.isFinishing());

        shadowOf(page).pushEntryToHistory("file:///android_asset/privacy/children_info_protect.html");
        // The back key steps through history the same way, and with nothing behind the first page
        // the back button then finishes the activity.
        web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(first, page.getUrl());
        assertFalse(web.isFinishing());
        web.findViewById(R.id.back_btn).performClick();
        assertTrue(web.isFinishing());
    }
}
