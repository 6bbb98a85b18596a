/*
 * Tests the cash-out screens end to end against the host's stub backend: the terms screen, the
 * request form with its checks and prefill, and the request history. The helpers run in order:
 * womanWithPoints seeds a woman's balance through a man's purchases and balloons and opens the
 * main screen, agree reaches the terms screen from it, and form opens the request form directly.
 * Each test then checks the screens and reads the stored requests back from the backend through
 * refunds.
 */
package com.valronix.day.app.cashback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valronix.day.AppTest;
import com.valronix.day.app.home.MainActivity;
import com.valronix.day.cam.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Cash-out for women: terms, request with its checks, history (J64–J66). */
public class CashbackJobsTest extends AppTest {
    /**
     * Set by womanWithPoints or a test's own mainScreen call; the first request test reads its
     * point label after the form has run.
     */
    private MainActivity main;

    /** A returning woman who earned the points from a man's star balloons (he buys points first); launched to the main screen. */
    private void womanWithPoints(long points) throws Exception {
        host.returningUser("사용자f", "f");
        String fan = "newevecamm1";
        host.api.call("accountProc.php", "type", "regist", "id", fan, "nickname", "철수", "age", "35", "gender", "m",
                "profile_img_url", "", "profile_msg", "", "location", "", "pid", "");
        // For 60,000 points the loop runs while i * 13000 < 120000, so i goes 0 to 9: ten
        // purchases, each with its own token fan-i; 30,000 gives five.
        for (int i = 0; i * 13000 < points * 2; i++)
            host.api.call("purchaseProcClone.php", "type", "purchase", "id", fan,
                    "purchase_info", "{\"productId\":\"point_10000\",\"purchaseToken\":\"fan-" + i + "\"}");
        // The balloon count is points / 50, so 60,000 sends 1,200 balloons.
        host.api.call("balloonProc.php", "type", "send", "sendId", fan, "receiveId", me(), "balloon_count", "" + points / 50);
        // The launcher takes no extra setup, so it lands on the main screen of the already
        // logged-in woman.
        main = (MainActivity) host.launch(s -> { });
    }

    /** More tab, then the cash-out row: the terms screen once its settings arrived. */
    private CashbackAgreeActivity agree() {
        main.findViewById(R.id.tv_tab_more).performClick();
        // The More tab fills in later, so the test waits until the cash-out row exists and is
        // shown before tapping it.
        assertTrue(host.waitFor(() -> main.findViewById(R.id.ll_out_money) != null && main.findViewById(R.id.ll_out_money).isShown()));
        main.findViewById(R.id.ll_out_money).performClick();
        CashbackAgreeActivity agree = (CashbackAgreeActivity) host.follow();
        // Terms text mentioning the 60% rate shows that the settings have arrived.
        assertTrue(host.waitFor(() -> text(agree, R.id.tv_content).contains("60%")));
        return agree;
    }

    /** The request form with the extras the terms screen passes, once its prefill arrived. */
    private CashbackActivity form() {
        // These are the same extras the terms test sees the terms screen pass, so the form can be
        // tested without going through agreement.
        Intent intent = new Intent(host.app, CashbackActivity.class).putExtra("backPercent", "60").putExtra("backMinValue", "3");
        CashbackActivity form = host.start(CashbackActivity.class, intent);
        // Waiting for loading to end lets the prefill from an earlier request land before fields
        // are read or typed.
        assertTrue(host.waitFor(() -> !Host.loading()));
        return form;
    }

    private static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    /** Fills every field but the bank. */
    private static void fill(Activity f, String units, String resident) {
        type(f, R.id.et_request_point, units);
        type(f, R.id.et_account_name, "김민지");
        type(f, R.id.et_phone_number, "01012345678");
        type(f, R.id.et_account_number, "110-123-456789");
        type(f, R.id.et_resident_number, resident);
        type(f, R.id.et_address, "서울시 강남구");
    }

    private void pickBank(CashbackActivity f, int i) {
        f.findViewById(R.id.tv_bank).performClick();
        assertTrue(host.waitFor(() -> f.getSupportFragmentManager().findFragmentByTag("SELECT_BANK") != null));
        ViewGroup items = f.getSupportFragmentManager().findFragmentByTag("SELECT_BANK").getView().findViewById(R.id.ll_ItemList);
        items.getChildAt(i).findViewById(R.id.ll_item).performClick();
        // The list fragment leaving shows that the tap was taken and the bank was set.
        assertTrue(host.waitFor(() -> f.getSupportFragmentManager().findFragmentByTag("SELECT_BANK") == null));
    }

    private void requestGives(CashbackActivity f, String toast) {
        // Clearing old toasts keeps an earlier toast with the same text from satisfying the wait.
        ShadowToast.reset();
        f.findViewById(R.id.tv_request).performClick();
        // On failure the message shows both the expected text and the last toast seen.
        assertTrue(toast + " / " + ShadowToast.getTextOfLatestToast(), host.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast())));
    }

    private JSONArray refunds() throws Exception {
        // Reads the requests straight from the backend, so the checks do not rest on the form's
        // own display.
        return host.api.call("refundProc.php", "type", "get_list", "myId", me()).getJSONArray("data");
    }

    @Test
    public void womenSeeTheTermsAndMustAgreeBeforeTheForm() throws Exception {
        main = mainScreen("f");
        main.findViewById(R.id.tv_tab_more).performClick();
        assertTrue(host.waitFor(() -> main.findViewById(R.id.ll_set_gifticon) != null));
        assertEquals("기프티콘", ((TextView) main.findViewById(R.id.tv_gifticon)).getText().toString());
        main.findViewById(R.id.ll_set_gifticon).performClick();
        assertEquals("고객센터로 문의해주세요.", ShadowToast.getTextOfLatestToast());
        CashbackAgreeActivity agree = agree();
        assertEquals(host.app.getString(R.string.exchange_conent1, "60%") + host.app.getString(R.string.exchange_conent3, "3"),
                text(agree, R.id.tv_content));
        // Confirming before agreeing only shows a toast: no screen starts.
        agree.findViewById(R.id.tv_confirm).performClick();
        assertEquals(host.app.getString(R.string.exchange_agree_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedActivity());
        // Tapping the agree row sets agreement, after which confirm opens the form with the rate
        // and minimum.
        agree.findViewById(R.id.rly_agree).performClick();
        agree.findViewById(R.id.tv_confirm).performClick();
        Intent next = shadowOf(host.app).getNextStartedActivity();
        assertEquals(CashbackActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("60", next.getStringExtra("backPercent"));
        assertEquals("3", next.getStringExtra("backMinValue"));
        // The terms screen closes itself once it hands over to the form.
        assertTrue(agree.isFinishing());
    }

    @Test
    public void cashOutRequestIsSentThenPrefilledAndBlockedWhilePending() throws Exception {
        womanWithPoints(60000);
        CashbackActivity f = form();
        // 60,000 from the balloons plus 300 more already on the account.
        assertEquals("60,300", text(f, R.id.tv_point));
        fill(f, "3", "9001012345678");
        // Three units are 30,000 points, and 60% of that is 18,000.
        assertEquals("18,000", text(f, R.id.tv_real_point));
        pickBank(f, 1);
        assertEquals("신한은행", text(f, R.id.tv_bank));
        f.findViewById(R.id.tv_request).performClick();
        // The loading indicator must be gone, because it is itself an alert dialog; the dialog
        // after it is the completion message.
        assertTrue(host.waitFor(() -> !Host.loading() && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.app.getString(R.string.exchange_req_complete), shadowOf(done).getMessage().toString());
        JSONObject sent = refunds().getJSONObject(0);
        assertEquals("신한은행 110-123-456789", sent.getString("value_bank_account"));
        // The backend holds 30,000 requested and 18,000 to be paid, with status wait.
        assertEquals("30000", sent.getString("point"));
        assertEquals("18000", sent.getString("refund_point"));
        assertEquals("wait", sent.getString("status"));
        // The main screen's balance drops to 60,300 minus 30,000.
        assertTrue(host.waitFor(() -> "30,300".equals(((TextView) main.findViewById(R.id.tv_my_point)).getText().toString())));
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle(100);
        assertTrue(f.isFinishing());

        // A fresh form is prefilled from the earlier request: bank, address, resident number and
        // phone.
        CashbackActivity again = form();
        assertEquals("신한은행", text(again, R.id.tv_bank));
        assertEquals("서울시 강남구", text(again, R.id.et_address));
        assertEquals("9001012345678", text(again, R.id.et_resident_number));
        assertEquals("01012345678", text(again, R.id.et_phone_number));
        type(again, R.id.et_request_point, "3");
        // A request still waiting blocks a new one, and nothing more reaches the backend.
        requestGives(again, host.app.getString(R.string.pending_exist_app));
        assertEquals(1, refunds().length());
    }

    @Test
    public void cashOutFormChecksEachFieldAndThePoints() throws Exception {
        womanWithPoints(30000);
        CashbackActivity f = form();
        assertEquals(host.app.getString(R.string.bank_select), text(f, R.id.tv_bank));
        // The checks run in order: empty fields first, then a six-digit resident number, then no
        // bank, then the amount.
        requestGives(f, host.app.getString(R.string.input_content));
        fill(f, "3", "900101");
        requestGives(f, host.app.getString(R.string.limit_reg_num));
        fill(f, "3", "9001012345678");
        requestGives(f, host.app.getString(R.string.input_bank));
        pickBank(f, 0);
        type(f, R.id.et_request_point, "5");
        // Five units are 50,000 points, more than the 30,300 available; the field is cleared.
        requestGives(f, host.app.getString(R.string.empty_my_point));
        assertEquals("", text(f, R.id.et_request_point));
        type(f, R.id.et_request_point, "2");
        // Two units fall below the minimum of 3 passed in the extras, and the message starts with
        // that minimum.
        requestGives(f, "3" + host.app.getString(R.string.cashback_request_point_limit));
        // No failed check sends a request.
        assertEquals(0, refunds().length());
    }

    @Test
    public void cashOutHistoryShowsEmptyThenTheRequest() throws Exception {
        womanWithPoints(30000);
        CashbackAgreeActivity agree = agree();
        agree.findViewById(R.id.tv_req_content).performClick();
        Activity history = host.follow();
        // With no requests yet, the history shows its empty view.
        assertTrue(host.waitFor(() -> history.findViewById(R.id.rl_req_content_empty).isShown()));
        history.finish();
        // The request is made straight on the backend, apart from the form; here jumin2 carries
        // the address.
        host.api.call("refundProc.php", "type", "request_refund", "myId", me(), "requestPoint", "30000", "bank", "국민은행",
                "account", "123-45", "name", "김민지", "jumin1", "9001012345678", "jumin2", "서울시", "tel", "01012345678");

        agree.findViewById(R.id.tv_req_content).performClick();
        Activity again = host.follow();
        ListView list = again.findViewById(R.id.lsv_content);
        // The history is reopened, so it loads again and shows one row.
        assertTrue(host.waitFor(() -> list.getChildCount() == 1));
        View row = list.getChildAt(0);
        assertEquals("국민은행 123-45", ((TextView) row.findViewById(R.id.tv_req_account)).getText().toString());
        assertEquals("30,000", ((TextView) row.findViewById(R.id.tv_req_money)).getText().toString());
        // The deposit is 60% of 30,000.
        assertEquals("18,000", ((TextView) row.findViewById(R.id.tv_deposit_money)).getText().toString());
        assertEquals(host.app.getString(R.string.req_wait), ((TextView) row.findViewById(R.id.tv_status)).getText().toString());
        assertEquals(host.app.getString(R.string.deposit_before), ((TextView) row.findViewById(R.id.tv_deposit_date)).getText().toString());
        // The request date cell is two times of the form hh:mm on separate lines.
        assertTrue(((TextView) row.findViewById(R.id.tv_req_date)).getText().toString().matches("\\d\\d:\\d\\d\n\\d\\d:\\d\\d"));
        assertFalse(again.findViewById(R.id.rl_req_content_empty).isShown());
    }
}
