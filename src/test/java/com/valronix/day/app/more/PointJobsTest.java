/*
 * Drives the point charge screen, store purchases and the usage history through the real screens
 * on AppTest's host. Each test opens the main screen for a new user of sex m, who starts with the
 * 300-point sign-up bonus. It reaches the charge screen through charge(), clicks an item and hands
 * a billing result to onActivityResult by hand. Balances are then checked both on screen and on
 * the server through pointOf(me()). With no paid store bound, a click starts nothing. Binding
 * PaidStore makes the click start a billing activity whose intent is fed back as the result.
 */
package com.valronix.day.app.more;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.valronix.day.AppTest;
import com.valronix.day.PaidStore;
import com.valronix.day.app.home.MainActivity;
import com.valronix.day.cam.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Buying points, restoring an unfinished purchase and the point history (J55–J57). */
public class PointJobsTest extends AppTest {
    /**
     * Set by each test before charge() runs, because charge() clicks the point header on this
     * screen.
     */
    private MainActivity main;

    /** The main screen's point header opens the charge screen; returns it once the items are listed. */
    private PointChargeActivity charge() {
        main.findViewById(R.id.ll_point).performClick();
        PointChargeActivity screen = (PointChargeActivity) host.follow();
        ListView list = screen.findViewById(R.id.lv_points);
        // Four rows must be drawn before any row can be read or clicked; waitFor polls because the
        // list fills after the screen starts.
        assertTrue(host.waitFor(() -> list.getChildCount() == 4));
        return screen;
    }

    /**
     * getChildAt counts only rows currently drawn, so i is a visible position; all four rows are
     * on screen in these tests.
     */
    private View item(Activity screen, int i) {
        return ((ListView) screen.findViewById(R.id.lv_points)).getChildAt(i);
    }

    private void toast(String want) {
        // The failure message pairs the wanted text with the last toast shown, so a mismatch shows
        // both.
        assertTrue(want + " / " + ShadowToast.getTextOfLatestToast(),
                host.waitFor(() -> want.equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void chargeScreenListsItemsAndAnUnpaidStoreAddsNothing() throws Exception {
        main = mainScreen("m");
        PointChargeActivity screen = charge();
        assertEquals("3,000P", text(item(screen, 1), R.id.tv_item_point));
        assertEquals("+ 300P", text(item(screen, 1), R.id.tv_item_point_extra));
        assertEquals("₩ 3,300", text(item(screen, 1), R.id.tv_item_money));
        item(screen, 1).performClick();
        // Gives the click time to start a purchase; with no paid store bound nothing starts, which
        // the next line checks.
        host.settle(300);
        assertNull(shadowOf(host.app).getNextStartedActivity());
        // Hands the screen a cancelled billing result as the store would on a failure; it answers
        // with the error toast and credits nothing.
        screen.onActivityResult(1001, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
        toast("결제오류는 고객센터로 문의해주세요.");
        // Both the server and the screen's own header stay at the 300 sign-up points.
        assertEquals("300", pointOf(me()));
        assertEquals("300", text(screen.findViewById(android.R.id.content), R.id.tv_point));
    }

    @Test
    public void paidPurchaseIsLoggedConsumedAndCredited() throws Exception {
        main = mainScreen("m");
        // With PaidStore bound, the click starts a billing activity whose intent is returned below
        // as an OK result.
        host.bindStore(new PaidStore(host.app));
        PointChargeActivity screen = charge();
        item(screen, 1).performClick();
        Intent play = shadowOf(host.app).getNextStartedActivity();
        screen.onActivityResult(1001, Activity.RESULT_OK, play);
        toast(host.app.getString(R.string.purchase_complete));
        // Worked number: 300 sign-up points plus item 1's 3,000 and its 300 extra gives 3,600,
        // shown with a grouping comma on screen and without one on the server.
        assertEquals("3,600", text(screen.findViewById(android.R.id.content), R.id.tv_point));
        assertEquals("3600", pointOf(me()));
        // The main screen's header catches up asynchronously, so it is polled.
        assertTrue(host.waitFor(() -> "3,600".equals(text(main.findViewById(android.R.id.content), R.id.tv_my_point))));
        screen.finish();
        // Reopening the screen still shows item 1's price, not the restore label, so the paid
        // purchase was consumed and leaves nothing to restore.
        assertEquals("₩ 3,300", text(item(charge(), 1), R.id.tv_item_money));
    }

    @Test
    public void unfinishedPurchaseIsRestoredOnTheNextVisit() throws Exception {
        main = mainScreen("m");
        host.bindStore(new PaidStore(host.app));
        PointChargeActivity screen = charge();
        item(screen, 0).performClick();
        assertTrue(shadowOf(host.app).getNextStartedActivity() != null);
        // The screen closes before any billing result arrives, so the purchase is left unfinished
        // and nothing is credited.
        screen.finish();
        assertEquals("300", pointOf(me()));

        PointChargeActivity again = charge();
        // On the next visit the unfinished item shows the restore label in place of its price.
        assertEquals("결제 복구", text(item(again, 0), R.id.tv_item_money));
        item(again, 0).performClick();
        toast(host.app.getString(R.string.purchase_complete));
        // Worked number: 300 plus item 0's 1,000 points gives 1,300; after the restore the row
        // shows its ₩ 1,100 price again.
        assertEquals("1300", pointOf(me()));
        assertEquals("1,300", text(again.findViewById(android.R.id.content), R.id.tv_point));
        assertTrue(host.waitFor(() -> "₩ 1,100".equals(text(item(again, 0), R.id.tv_item_money))));
    }

    @Test
    public void pointHistoryLabelsEachKindAndPages() throws Exception {
        main = mainScreen("m");
        String me = me();
        String peer = "newevecamf1";
        host.api.call("accountProc.php", "type", "regist", "id", peer, "nickname", "민지", "age", "25", "gender", "f",
                "profile_img_url", "", "profile_msg", "", "location", "", "pid", "");
        host.api.call("purchaseProcClone.php", "type", "purchase", "id", peer,
                "purchase_info", "{\"productId\":\"point_10000\",\"purchaseToken\":\"peer-token\"}");
        for (int i = 0; i < 20; i++)
            host.api.call("balloonProc.php", "type", "send", "sendId", peer, "receiveId", me, "balloon_count", "1");
        host.api.call("balloonProc.php", "type", "send", "sendId", me, "receiveId", peer, "balloon_count", "1");

        // The usage-history entry exists only once the more tab has built its content, hence the
        // wait.
        main.findViewById(R.id.tv_tab_more).performClick();
        assertTrue(host.waitFor(() -> main.findViewById(R.id.ll_set_usage_history) != null));
        main.findViewById(R.id.ll_set_usage_history).performClick();
        Activity history = host.follow();
        ListView list = history.findViewById(R.id.lv_history);
        assertTrue(host.waitFor(() -> list.getChildCount() > 1));
        // Newest first: my own send of one balloon costs 100, and each balloon received is worth
        // 50.
        assertEquals("민지님에게 풍선 보냄", text(list.getChildAt(0), R.id.tv_title));
        assertEquals("-100", text(list.getChildAt(0), R.id.tv_point));
        assertEquals("민지님에게 풍선 받음", text(list.getChildAt(1), R.id.tv_title));
        assertEquals("50", text(list.getChildAt(1), R.id.tv_point));
        // The history holds 22 entries (my send, twenty receipts, the sign-up bonus), but only the
        // first page of 20 is loaded at first.
        assertEquals(20, list.getCount());

        // Selecting the last loaded row fetches the next page, which adds the last receipt and the
        // sign-up bonus for 22 in all.
        list.setSelection(19);
        assertTrue(host.waitFor(() -> list.getCount() == 22));
        list.setSelection(21);
        // The oldest entry, drawn last, is the 300-point sign-up bonus.
        assertTrue(host.waitFor(() -> "가입 축하 포인트".equals(text(list.getChildAt(list.getChildCount() - 1), R.id.tv_title))));
        assertEquals("300", text(list.getChildAt(list.getChildCount() - 1), R.id.tv_point));
    }
}
