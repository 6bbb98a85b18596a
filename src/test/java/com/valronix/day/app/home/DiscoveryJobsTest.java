/*
 * Robolectric tests that drive the main screen's discovery tabs against the test backend behind
 * host.api: the live grid and its strip, the profile card overlay, the talk board and its write
 * form, and the ranking list. Each test seeds accounts and data by calling backend endpoints
 * directly, then opens the screen with mainScreen. It taps views, polls with host.waitFor until a
 * list reaches the expected count, and then checks texts, visibilities, drawables, toasts and
 * started intents. The helpers share the main field and the hold/release pair on host.api, which
 * lets a tap land while a reply is still pending.
 */
package com.valronix.day.app.home;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.valronix.day.AppTest;
import com.valronix.day.app.home.adapter.TalkListAdapter;
import com.valronix.day.app.home.fragment.TabLiveListFragment;
import com.valronix.day.app.home.fragment.TabRankingFragment;
import com.valronix.day.app.home.fragment.TabTalkListFragment;
import com.valronix.day.app.model.LiveListInfo;
import com.valronix.day.cam.MyApplication;
import com.valronix.day.cam.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Host;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Live tab, profile card, talk board and ranking (J15–J23). */
public class DiscoveryJobsTest extends AppTest {
    /**
     * Set by each test through mainScreen before any helper runs; tab, overlay and card read it,
     * so calling them first throws a NullPointerException.
     */
    private MainActivity main;

    /** Taps the main tab and returns its page once its list holds n rows. */
    private View tab(int tabId, Class<? extends Fragment> page, int listId, int rows) {
        // Clicks the tab, then looks up the page among the fragment manager's fragments. If no
        // fragment is an instance of page, root stays null and the findViewById below throws.
        main.findViewById(tabId).performClick();
        host.settle(300);
        View root = null;
        // The loop does not break, so if several fragments match, the last one's view is used.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (page.isInstance(f)) root = f.getView();
        AdapterView<?> list = root.findViewById(listId);
        // The count condition is polled; for rows == 0 it can hold before the first reply, and the
        // later settle covers that reply.
        assertTrue(host.waitFor(() -> list.getCount() == rows));
        host.settle(800); // the reload on becoming visible, if any, comes back
        return root;
    }

    /** Taps and waits for the list to show the rows. */
    private void tapAndWait(View root, int id, int listId, int rows) throws Exception {
        // Fetches the list before tapping, so the polled condition always reads the same adapter
        // view.
        AdapterView<?> list = root.findViewById(listId);
        tapUntil(root, id, () -> list.getCount() == rows);
        // Repeats the check after the settle, so a late second load that changes the count still
        // fails the test.
        assertEquals(rows, list.getCount());
    }

    /** Taps and waits for what it shows; a tap while the list is still loading loads the new choice too. */
    private void tapUntil(View root, int id, BooleanSupplier shown) throws Exception {
        // Unlike tapAndWait, the caller supplies any condition, for example one that checks the
        // first row's content rather than the row count.
        root.findViewById(id).performClick();
        assertTrue(host.waitFor(shown));
        host.settle(300);
    }

    /** Taps one choice and, while its list is on the way, another: the list shows the second. */
    private void tapTwiceWhileLoading(View root, int first, int second, BooleanSupplier shown) {
        // Holds before the first tap so that tap's request stays pending. Waiting for held() > 0
        // proves the second tap comes while the first load is still open; releasing then lets both
        // replies through. The shown condition must hold only for the second choice. In the live
        // test, women then men must end with 2 rows, the two seeded men.
        host.api.hold();
        root.findViewById(first).performClick();
        assertTrue(host.waitFor(() -> host.api.held() > 0));
        root.findViewById(second).performClick();
        host.api.release();
        assertTrue(host.waitFor(shown));
        host.settle(300);
    }

    /** Keeps the list scrolled to its end, as a user would, until the next page is in. */
    private boolean scrolledToEndLoads(AbsListView list, int rows) {
        // setSelection runs inside the polled lambda, so each poll scrolls to the current last row
        // again. With a first page of 20 rows, selecting index 19 asks for the next page, and the
        // condition waits for 21.
        return host.waitFor(() -> {
            list.setSelection(list.getCount() - 1);
            return list.getCount() == rows;
        });
    }

    private Fragment overlay(String tag) {
        // The pause lets a pending show or dismiss settle before the lookup; a dismissed overlay
        // gives null, which several tests assert.
        host.settle(200);
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private View card(AdapterView<?> grid, int position) {
        // The position is also passed as the item id.
        grid.performItemClick(grid.getChildAt(position), position, position);
        View card = overlay("PopupProfileDialog").getView();
        // The card is ready only once tv_video_call_score differs from "0", so assertions on its
        // other fields are not made against an unfilled card.
        assertTrue(host.waitFor(() -> !text(card, R.id.tv_video_call_score).equals("0"))); // score is in
        return card;
    }

    @Test
    public void liveTabListsOppositeSexWithPagingFiltersAndStrip() throws Exception {
        // 21 women make one full page of 20 plus one row for the second page. m2 is put in a video
        // call with w0, and w1's like of m1 later decides the popularity order among men.
        signUp("newevecamm1", "m");
        for (int i = 0; i < 21; i++) signUp("newevecamw" + i, "f");
        signUp("newevecamm2", "m");
        host.api.call("videoProc.php", "type", "videostate_v2", "kind", "start", "room_id", "r1", "id", "newevecamm2",
                "peerid", "newevecamw0", "req_res", "send", "chat_type", "video");
        host.api.call("videoBoardProc.php", "type", "set_user_like", "id", "newevecamw1", "peer_id", "newevecamm1");
        main = mainScreen("m");
        // Only the first page of 20 is expected, not all 21 women.
        View live = tab(R.id.tv_tab_live, TabLiveListFragment.class, R.id.gv_live, 20);
        AbsListView grid = live.findViewById(R.id.gv_live);
        View row = grid.getChildAt(0);
        assertEquals("25", text(row, R.id.tv_age));
        assertEquals("통화 가능", text(row, R.id.tv_msg));

        RecyclerView strip = live.findViewById(R.id.sv_recom);
        // The strip holds 20 items while the grid still shows 20; the grid's 21st row arrives only
        // after scrolling.
        assertTrue(host.waitFor(() -> strip.getAdapter().getItemCount() == 20));
        assertTrue(scrolledToEndLoads(grid, 21));

        // Children at index 2 and 3 mark the edge: index 2 still shows iv_rank, index 3 hides it.
        assertEquals(View.VISIBLE, strip.getChildAt(2).findViewById(R.id.iv_rank).getVisibility());
        assertEquals(View.INVISIBLE, strip.getChildAt(3).findViewById(R.id.iv_rank).getVisibility());
        // The arrow toggles the strip: the first click hides it with GONE, the second brings it
        // back.
        live.findViewById(R.id.rl_arrow).performClick();
        assertEquals(View.GONE, strip.getVisibility());
        live.findViewById(R.id.rl_arrow).performClick();
        assertEquals(View.VISIBLE, strip.getVisibility());
        // a refresh that times out keeps the rows and their paging: at the end no page is asked again
        host.settle(300);
        // With replies held, the refresh request stays pending; the long settle lets the list stop
        // waiting before the check that two requests are held.
        host.api.hold();
        live.findViewById(R.id.ll_refresh).performClick();
        host.settle(9000);
        assertTrue(host.waitFor(() -> host.api.held() == 2)); // the list gave up, the strip asks
        host.api.release();
        // Scrolling to the top and then to index 20, the last of 21 rows, would ask for another
        // page if the refresh had reset paging; the count staying 21 after 1500 ms shows no rows
        // were added.
        grid.setSelection(0);
        host.settle(300);
        grid.setSelection(20);
        host.settle(1500);
        assertEquals(21, grid.getCount());

        // Two men were seeded, so the men filter gives 2 rows; m2, signed up last, comes first.
        tapAndWait(live, R.id.tv_man, R.id.gv_live, 2); // men, latest first; m2 is in a call
        assertEquals("m2", text(grid.getChildAt(0), R.id.tv_nickname));
        assertEquals("통화 중", text(grid.getChildAt(0), R.id.tv_msg));
        tapUntil(live, R.id.tv_popularity, () -> text(grid.getChildAt(0), R.id.tv_nickname).equals("m1")); // the liked m1 leads
        assertEquals("m1", text(grid.getChildAt(0), R.id.tv_nickname));
        // Women then men while the first load is pending must end on the men's 2 rows, not the 20
        // women.
        tapTwiceWhileLoading(live, R.id.tv_women, R.id.tv_man, () -> grid.getCount() == 2);
        // A man who signs up while the list is shown appears only after the refresh, raising the
        // count to 3.
        signUp("newevecamm3", "m");
        tapAndWait(live, R.id.ll_refresh, R.id.gv_live, 3);
    }

    @Test
    public void liveItemOpensProfileCardWithScoreAndLikes() throws Exception {
        signUp("newevecamw1", "f");
        signUp("newevecamm1", "m");
        // Two reviews with 4 and 5 stars give the average 4.5 shown on tv_video_call_point; m1's
        // like gives the tv_score of 1.
        host.api.call("insertChatReview.php", "w_id", "newevecamm1", "r_id", "newevecamw1", "stars", "4", "review", "", "v_seconds", "60");
        host.api.call("insertChatReview.php", "w_id", "newevecamm1", "r_id", "newevecamw1", "stars", "5", "review", "", "v_seconds", "60");
        host.api.call("videoBoardProc.php", "type", "set_user_like", "id", "newevecamm1", "peer_id", "newevecamw1");
        main = mainScreen("m");
        View live = tab(R.id.tv_tab_live, TabLiveListFragment.class, R.id.gv_live, 1);
        View card = card(live.findViewById(R.id.gv_live), 0);
        assertEquals("w1", text(card, R.id.tv_nickname));
        assertEquals("4.5", text(card, R.id.tv_video_call_point));
        assertEquals("1", text(card, R.id.tv_score));
        assertEquals("99+", text(card, R.id.tv_video_call_score));
        assertEquals(View.GONE, card.findViewById(R.id.iv_badge).getVisibility());
        // fl_close dismisses the card, so the tag lookup returns null.
        card.findViewById(R.id.fl_close).performClick();
        assertNull(overlay("PopupProfileDialog"));

        RecyclerView strip = live.findViewById(R.id.sv_recom);
        // The strip's first item opens the same card for w1 as the grid row did.
        strip.getChildAt(0).performClick();
        assertEquals("w1", text(overlay("PopupProfileDialog").getView(), R.id.tv_nickname));
        // Waits for loading to end before pressing back, so back acts on the card once its data is
        // in.
        assertTrue(host.waitFor(() -> !Host.loading()));
        main.onBackPressed();
        assertNull(overlay("PopupProfileDialog"));
    }

    @Test
    public void favouriteOnCardTogglesHeartCountAndBackend() throws Exception {
        signUp("newevecamw1", "f");
        main = mainScreen("m");
        View card = card(tab(R.id.tv_tab_live, TabLiveListFragment.class, R.id.gv_live, 1).findViewById(R.id.gv_live), 0);
        ImageView heart = card.findViewById(R.id.iv_favourite);
        // The same control adds and removes: the first click sets the count to 1 and the heart to
        // on, and the backend's list for me() then holds w1.
        card.findViewById(R.id.ll_favourite_add).performClick();
        assertTrue(host.waitFor(() -> text(card, R.id.tv_score).equals("1")));
        assertEquals(R.mipmap.ic_user_favo_on, shadowOf(heart.getDrawable()).getCreatedFromResId());
        JSONArray liked = host.api.call("getNotiAreaList.php", "type", "jjim_list", "id", me()).getJSONArray("jjimList");
        assertEquals("newevecamw1", liked.getJSONObject(0).getString("id"));

        // The second click undoes it: count 0, heart off, and an empty list on the backend.
        card.findViewById(R.id.ll_favourite_add).performClick();
        assertTrue(host.waitFor(() -> text(card, R.id.tv_score).equals("0")));
        assertEquals(R.mipmap.ic_user_favo_off, shadowOf(heart.getDrawable()).getCreatedFromResId());
        assertEquals(0, host.api.call("getNotiAreaList.php", "type", "jjim_list", "id", me()).getJSONArray("jjimList").length());
    }

    @Test
    public void cardPhotoOpensFullProfileAndCardRefusesSameSex() throws Exception {
        signUp("newevecamw1", "f");
        signUp("newevecamm1", "m");
        main = mainScreen("m");
        View live = tab(R.id.tv_tab_live, TabLiveListFragment.class, R.id.gv_live, 1);
        // Tapping the card's photo starts ProfileActivity with the peer's id and sex as extras and
        // also dismisses the card.
        card(live.findViewById(R.id.gv_live), 0).findViewById(R.id.iv_profile).performClick();
        Intent profile = shadowOf(host.app).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("newevecamw1", profile.getStringExtra("peer_id"));
        assertEquals("f", profile.getStringExtra("sex"));
        assertNull(overlay("PopupProfileDialog"));

        AdapterView<?> grid = live.findViewById(R.id.gv_live);
        // The grid already holds one row, the woman, before the men filter loads, so the condition
        // also checks the first row's sex; a count check alone would pass at once.
        tapUntil(live, R.id.tv_man, () -> grid.getCount() == 1 && ((LiveListInfo) grid.getItemAtPosition(0)).sex.equals("m"));
        View card = card(grid, 0);
        // Both the favourite control and the photo are refused for a same-sex profile with a
        // toast, and no activity is started.
        card.findViewById(R.id.ll_favourite_add).performClick();
        assertEquals("동성끼리 찜 할 수 없습니다.", ShadowToast.getTextOfLatestToast());
        card.findViewById(R.id.iv_profile).performClick();
        assertEquals("같은 성별의 프로필은 볼 수 없습니다.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedActivity());
    }

    @Test
    public void talkTabListsPostsByMenuAndPages() throws Exception {
        signUp("newevecamw1", "f");
        // 21 posts by one author give a first page of 20 and one more row after scrolling; the
        // newest post, index 20, comes first.
        for (int i = 0; i < 21; i++)
            host.api.call("communityBoardProc.php", "type", "write", "id", "newevecamw1", "content", "글 " + i);
        main = mainScreen("m");
        View talk = tab(R.id.tv_tab_talk, TabTalkListFragment.class, R.id.community_list, 20);
        AbsListView list = talk.findViewById(R.id.community_list);
        View row = list.getChildAt(0);
        assertEquals("w1", text(row, R.id.tv_nickname));
        assertEquals("글 20", text(row, R.id.tv_title));
        assertEquals("방금 전", text(row, R.id.tv_before_time));
        // On another user's post the message control shows and the delete icon is hidden.
        assertEquals(View.VISIBLE, row.findViewById(R.id.rl_msg_write).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.iv_delete).getVisibility());

        assertTrue(scrolledToEndLoads(list, 21));
        // My-posts then all, while the first load is pending, must end on the all list's first
        // page of 20 rows.
        tapTwiceWhileLoading(talk, R.id.rl_menu_mytalk, R.id.rl_menu_all, () -> list.getCount() == 20);
        // The viewing user wrote no posts, so the my-posts menu shows 0 rows.
        tapAndWait(talk, R.id.rl_menu_mytalk, R.id.community_list, 0);
        tapAndWait(talk, R.id.rl_menu_all, R.id.community_list, 20);
        // two tabs away the pager drops the page's view; back on it, a new view is styled and loaded
        main.findViewById(R.id.tv_tab_more).performClick();
        host.settle(1000); // the pager slides
        View again = tab(R.id.tv_tab_talk, TabTalkListFragment.class, R.id.community_list, 20);
        // rl_dot_all shows on the rebuilt view, so the all menu's styling was applied again.
        assertEquals(View.VISIBLE, again.findViewById(R.id.rl_dot_all).getVisibility());
    }

    /** A row's view reused for a post without photo keeps no late photo; a post without its place shows an unknown distance. */
    @Test
    public void talkRowReusedWithoutPhotoAndPostWithoutPlace() throws Exception {
        // w1 is registered with a profile image served by the test backend; w2, signed up
        // normally, has none.
        String photo = host.api.url() + "/files/default.png";
        host.api.call("accountProc.php", "type", "regist", "id", "newevecamw1", "nickname", "w1", "age", "25", "gender", "f",
                "profile_img_url", photo, "profile_msg", "", "location", "", "pid", "");
        signUp("newevecamw2", "f");
        host.api.call("communityBoardProc.php", "type", "write", "id", "newevecamw1", "content", "사진");
        host.api.call("communityBoardProc.php", "type", "write", "id", "newevecamw2", "content", "글");
        main = mainScreen("m");
        AbsListView list = tab(R.id.tv_tab_talk, TabTalkListFragment.class, R.id.community_list, 2).findViewById(R.id.community_list);
        TalkListAdapter talk = (TalkListAdapter) list.getAdapter();
        // Newest first: position 0 is w2's post without a photo, position 1 is w1's post with a
        // photo, and shown is the view of position 1.
        View shown = list.getChildAt(1);
        // Clearing the cached image forces a fresh fetch, so w1's photo would arrive late.
        Picasso.get().invalidate(photo);
        // The same view is bound to the photo post and then at once to the photoless post; after
        // the settle it must show the default image, not the late photo.
        talk.getView(1, shown, list);
        talk.getView(0, shown, list);
        host.settle(800);
        assertEquals(R.mipmap.ic_profile_default, shadowOf(((ImageView) shown.findViewById(R.id.iv_image)).getDrawable()).getCreatedFromResId());

        // Takes the newest post from the backend, blanks its latitude and longitude, and adds it
        // as a third item; its distance must read as the unknown string.
        JSONObject post = host.api.call("communityBoardProc.php", "type", "get_list_v2", "id", me(), "condition", "all", "page", "0")
                .getJSONArray("boardList").getJSONObject(0).put("latitude", "").put("longitude", "");
        talk.addListItem(new JSONArray().put(post).toString(), "");
        assertEquals(main.getString(R.string.unknown), text(talk.getView(2, shown, list), R.id.tv_distance));
    }

    @Test
    public void writeTalkPostAppearsOnBoard() throws Exception {
        // Clears the time of the last post, so the form's minimum interval between posts does not
        // refuse this one.
        MyApplication.mLastTalkTime = 0;
        main = mainScreen("m");
        View talk = tab(R.id.tv_tab_talk, TabTalkListFragment.class, R.id.community_list, 0);
        talk.findViewById(R.id.tv_talk_write).performClick();
        View form = overlay("TalkWriteDialog").getView();
        ((EditText) form.findViewById(R.id.et_talk)).setText("오늘 날씨 좋네요");
        form.findViewById(R.id.tv_write).performClick();
        AbsListView list = talk.findViewById(R.id.community_list);
        // The new post appears on the board without a manual refresh, and the form closes.
        assertTrue(host.waitFor(() -> list.getCount() == 1));
        assertNull(overlay("TalkWriteDialog"));
        host.settle(300);
        assertEquals("오늘 날씨 좋네요", text(list.getChildAt(0), R.id.tv_title));
        // The author's own post shows the delete icon, unlike another user's post.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.iv_delete).getVisibility());
        assertEquals("오늘 날씨 좋네요", host.api.call("communityBoardProc.php", "type", "get_list_v2", "id", me(),
                "condition", "all", "page", "0").getJSONArray("boardList").getJSONObject(0).getString("content"));
    }

    /** Replies that come after the talk form or the profile card closed crash nothing. */
    @Test
    public void repliesAfterTheFormOrCardClosedAreDropped() throws Exception {
        signUp("newevecamw1", "f");
        // Clears the last post time so the post request is really sent and can be held.
        MyApplication.mLastTalkTime = 0;
        main = mainScreen("m");
        tab(R.id.tv_tab_talk, TabTalkListFragment.class, R.id.community_list, 0).findViewById(R.id.tv_talk_write).performClick();
        View form = overlay("TalkWriteDialog").getView();
        ((EditText) form.findViewById(R.id.et_talk)).setText("오늘 날씨 좋네요");
        // With replies held, the post request stays pending while the form is dismissed.
        host.api.hold();
        form.findViewById(R.id.tv_write).performClick();
        closeWhenHeld("TalkWriteDialog");
        // The live grid holds one row, w1; clicking it with replies held opens the card, whose
        // request then stays pending while it closes.
        AdapterView<?> grid = tab(R.id.tv_tab_live, TabLiveListFragment.class, R.id.gv_live, 1).findViewById(R.id.gv_live);
        host.api.hold();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        closeWhenHeld("PopupProfileDialog");
        // Put back to 0 as at the start.
        MyApplication.mLastTalkTime = 0;
    }

    private void closeWhenHeld(String tag) {
        // Hands leaveBeforeReplies a condition that a request is pending and the overlay's
        // dismiss.
        leaveBeforeReplies(() -> host.api.held() > 0, ((DialogFragment) overlay(tag))::dismiss);
    }

    @Test
    public void talkWriteRefusesEmptyTextBlockWordsAndTooSoon() throws Exception {
        MyApplication.mLastTalkTime = 0;
        main = mainScreen("m");
        View talk = tab(R.id.tv_tab_talk, TabTalkListFragment.class, R.id.community_list, 0);
        talk.findViewById(R.id.tv_talk_write).performClick();
        View form = overlay("TalkWriteDialog").getView();
        EditText field = form.findViewById(R.id.et_talk);
        // Empty text is refused with a toast.
        field.setText("");
        form.findViewById(R.id.tv_write).performClick();
        assertEquals("내용을 입력해 주세요.", ShadowToast.getTextOfLatestToast());
        // Text with a blocked word is refused with a different toast, and the form stays open.
        field.setText("카톡아이디 알려주세요");
        form.findViewById(R.id.tv_write).performClick();
        assertEquals("사용할 수 없는 단어가 포함되어 있습니다.", ShadowToast.getTextOfLatestToast());
        assertNotNull(overlay("TalkWriteDialog"));

        // A last post time of now trips the interval rule: the toast ends with the seconds to
        // wait, and nothing is posted, so the board stays at 0 rows.
        MyApplication.mLastTalkTime = System.currentTimeMillis(); // posted a moment ago
        field.setText("반가워요");
        form.findViewById(R.id.tv_write).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("초 후에 등록할 수 있습니다."));
        host.settle(300);
        assertEquals(0, ((AbsListView) talk.findViewById(R.id.community_list)).getCount());
        // Put back to 0 as at the start.
        MyApplication.mLastTalkTime = 0;
    }

    @Test
    public void deleteOwnPostAfterConfirm() throws Exception {
        // Seeds another man's post before mine; after my two posts the board shows 3 rows, mine
        // newest first.
        signUp("newevecamm1", "m");
        host.api.call("communityBoardProc.php", "type", "write", "id", "newevecamm1", "content", "남자 글");
        main = mainScreen("m");
        host.api.call("communityBoardProc.php", "type", "write", "id", me(), "content", "첫 글");
        host.api.call("communityBoardProc.php", "type", "write", "id", me(), "content", "둘째 글");
        View talk = tab(R.id.tv_tab_talk, TabTalkListFragment.class, R.id.community_list, 3);
        AbsListView list = talk.findViewById(R.id.community_list);
        // Row 0 is the newest own post; confirming the dialog deletes it, so the count drops to 2
        // with a success toast.
        list.getChildAt(0).findViewById(R.id.rl_write_delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("선택한 글을 삭제하시겠습니까?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.waitFor(() -> list.getCount() == 2));
        assertEquals("삭제되었습니다.", ShadowToast.getTextOfLatestToast());
        host.settle(300);

        // removed meanwhile elsewhere: the server refuses, the list reloads
        String ind = host.api.call("communityBoardProc.php", "type", "get_list_v2", "id", me(), "condition", "me", "page", "0")
                .getJSONArray("boardList").getJSONObject(0).getString("ind");
        host.api.call("communityBoardProc.php", "type", "delete", "id", me(), "ind", ind);
        // Deleting that stale row fails on the server; the error toast shows and the reload leaves
        // only the other man's post.
        list.getChildAt(0).findViewById(R.id.rl_write_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.waitFor(() -> list.getCount() == 1));
        assertEquals("처리 중 오류가 발생했습니다.", ShadowToast.getTextOfLatestToast());
        host.settle(300);

        // On another user's row the same control leads to messaging, refused between men with a
        // toast.
        list.getChildAt(0).findViewById(R.id.rl_write_delete).performClick(); // another man's post
        assertEquals("같은 성별에게는 메시지를 보낼 수 없습니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ownPostOpensMyCardWithoutFavourite() throws Exception {
        main = mainScreen("m");
        host.api.call("communityBoardProc.php", "type", "write", "id", me(), "content", "첫 글");
        View talk = tab(R.id.tv_tab_talk, TabTalkListFragment.class, R.id.community_list, 1);
        ((AbsListView) talk.findViewById(R.id.community_list)).getChildAt(0).findViewById(R.id.ll_bg).performClick();
        View card = overlay("PopupProfileDialog").getView();
        assertTrue(host.waitFor(() -> !Host.loading()));
        // The card hides the heart, and the favourite control is refused with a toast.
        assertEquals(View.INVISIBLE, card.findViewById(R.id.iv_favourite).getVisibility());
        card.findViewById(R.id.ll_favourite_add).performClick();
        assertEquals("본인은 찜 할 수 없습니다.", ShadowToast.getTextOfLatestToast());
    }

    private void balloons(String from, String to, int count) throws Exception {
        // Each sender is signed up as a man before sending count balloons to the receiver.
        signUp(from, "m");
        host.api.call("balloonProc.php", "type", "send", "sendId", from, "receiveId", to, "balloon_count", "" + count);
    }

    private void assertRow(View row, String rank, String nick, String change) {
        // Joins rank, nickname and change into one string, so a mismatch shows the whole row in
        // one failure message.
        assertEquals(rank + nick + change, text(row, R.id.tv_rank) + text(row, R.id.tv_nickname) + text(row, R.id.tv_chage_rank));
    }

    @Test
    public void rankingShowsRanksChangesAndSwitches() throws Exception {
        // This week's balloons rank w1 (3), w2 (2), w3 (1).
        for (String w : new String[]{"newevecamw1", "newevecamw2", "newevecamw3"}) signUp(w, "f");
        balloons("newevecamm1", "newevecamw1", 3);
        balloons("newevecamm2", "newevecamw2", 2);
        balloons("newevecamm3", "newevecamw3", 1);
        // monday is this week's Monday; minus 3 days gives last Friday, at the start of the day in
        // the system zone, a time in last week.
        LocalDate monday = LocalDate.now().with(DayOfWeek.MONDAY);
        long lastWeek = monday.minusDays(3).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // Last week's scores put w2 first (500) and w1 second (100); w3 has none, so she shows as
        // NEW. m1's score is dated now, so he ranks only under the men filter.
        host.api.addRankScore("newevecamw2", 500, lastWeek);
        host.api.addRankScore("newevecamw1", 100, lastWeek);
        host.api.addRankScore("newevecamm1", 10, System.currentTimeMillis());
        main = mainScreen("m");
        View rank = tab(R.id.tv_tab_ranking, TabRankingFragment.class, R.id.lv_ranking, 3);
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy.MM.dd");
        // The weekly period runs from Monday to Monday plus 6 days, formatted as yyyy.MM.dd.
        assertEquals(f.format(monday) + " ~ " + f.format(monday.plusDays(6)), text(rank, R.id.tv_duration));
        AbsListView list = rank.findViewById(R.id.lv_ranking);
        assertRow(list.getChildAt(0), "1", "w1", "1"); // was 2nd last week
        assertRow(list.getChildAt(1), "2", "w2", "1"); // was 1st
        assertRow(list.getChildAt(2), "3", "w3", "NEW");
        assertEquals(R.mipmap.ic_rank_up, shadowOf(((ImageView) list.getChildAt(0).findViewById(R.id.iv_change)).getDrawable()).getCreatedFromResId());
        assertEquals(R.mipmap.ic_rank_down, shadowOf(((ImageView) list.getChildAt(1).findViewById(R.id.iv_change)).getDrawable()).getCreatedFromResId());
        // The score text is hidden on the weekly view.
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.tv_score).getVisibility());

        // Last week lists only w2 and w1; w2 leads and shows NEW, as no earlier week is seeded.
        tapAndWait(rank, R.id.tv_last_week, R.id.lv_ranking, 2);
        assertRow(list.getChildAt(0), "1", "w2", "NEW");
        // Today's balloons give 3 rows again, and the period shows a single date.
        tapAndWait(rank, R.id.tv_today, R.id.lv_ranking, 3);
        assertEquals(f.format(LocalDate.now()), text(rank, R.id.tv_duration));

        list.getChildAt(0).findViewById(R.id.ll_bg).performClick();
        Intent profile = shadowOf(host.app).getNextStartedActivity();
        assertEquals("newevecamw1", profile.getStringExtra("peer_id"));
        // The men filter under today shows only m1, whose score is dated now; tapping him is
        // refused as same sex.
        tapAndWait(rank, R.id.tv_man, R.id.lv_ranking, 1);
        list.getChildAt(0).findViewById(R.id.ll_bg).performClick();
        assertEquals("같은 성별의 프로필은 볼 수 없습니다.", ShadowToast.getTextOfLatestToast());
        // Women then last week, while the first load is pending, must end on last week's 2 rows.
        tapTwiceWhileLoading(rank, R.id.tv_women, R.id.tv_last_week, () -> list.getCount() == 2); // not today's 3
    }

    /** Replies that come after the main screen closed are dropped: the live list and strip, the board, the ranking. */
    @Test
    public void tabRepliesAfterTheMainScreenClosedAreDropped() throws Exception {
        main = mainScreen("m");
        View live = tab(R.id.tv_tab_live, TabLiveListFragment.class, R.id.gv_live, 0);
        SwipeRefreshLayout pull = live.findViewById(R.id.pull_refresh);
        host.api.hold();
        live.findViewById(R.id.ll_refresh).performClick();
        // One held request is the list's refresh; after release, the next hold catches the strip's
        // request once the pull indicator stops.
        assertTrue(host.waitFor(() -> host.api.held() == 1));
        host.api.release();
        host.api.hold(); // the list is in; the strip's request waits
        assertTrue(host.waitFor(() -> !pull.isRefreshing()) && host.waitFor(() -> host.api.held() == 1));
        // A second refresh plus the talk and ranking tabs leave more requests pending before the
        // screens close.
        live.findViewById(R.id.ll_refresh).performClick();
        main.findViewById(R.id.tv_tab_talk).performClick(); // the board reloads when shown
        main.findViewById(R.id.tv_tab_ranking).performClick();
        host.settle(1000);
        // Closes the screens first, then releases the held replies, so they arrive after close;
        // the assertion message prints any crashes.
        host.closeScreens();
        host.api.release();
        host.settle(1000);
        assertTrue(host.crashes().toString(), host.crashes().isEmpty());
    }

    @Test
    public void rankRewardGuideShowsPointsAndCloses() throws Exception {
        main = mainScreen("m");
        View rank = tab(R.id.tv_tab_ranking, TabRankingFragment.class, R.id.lv_ranking, 0);
        // The marquee opens the reward guide, which shows the fixed point amounts.
        rank.findViewById(R.id.tv_marquee).performClick();
        View guide = overlay("RankingRewardGuideDialog").getView();
        assertEquals("30,000P", text(guide, R.id.tv_week_rank_point1));
        assertEquals("10,000P", text(guide, R.id.tv_week_rank_point3));
        assertEquals("3,000P", text(guide, R.id.tv_day_rank_point1));
        // tv_ok closes the guide; opened again from ll_guide, fl_close closes it too.
        guide.findViewById(R.id.tv_ok).performClick();
        assertNull(overlay("RankingRewardGuideDialog"));
        rank.findViewById(R.id.ll_guide).performClick();
        overlay("RankingRewardGuideDialog").getView().findViewById(R.id.fl_close).performClick();
        assertNull(overlay("RankingRewardGuideDialog"));
    }
}
