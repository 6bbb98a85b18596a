/*
 * Checks that each of MainActivity's five tab buttons switches the ViewPager to the matching page
 * fragment, and that the chat tab lists a room and opens it. Before the tabs are walked, a peer
 * account is registered and sends one message, so the chat list should show exactly one row.
 */
package com.valronix.day.app.home;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.valronix.day.AppTest;
import com.valronix.day.app.home.fragment.TabChatRoomListFragment;
import com.valronix.day.app.home.fragment.TabLiveListFragment;
import com.valronix.day.app.home.fragment.TabMoreFragment;
import com.valronix.day.app.home.fragment.TabRankingFragment;
import com.valronix.day.app.home.fragment.TabTalkListFragment;
import com.valronix.day.cam.MyApplication;
import com.valronix.day.cam.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9: MainActivity hosts the five tabs; the chat tab lists the user's rooms and opens one. */
public class MainTabsTest extends AppTest {

    /** Taps the launcher icon; on a busy machine the start-up chain may still be running when launch returns. */
    private MainActivity launch() throws Exception {
        host.returningUser("사용자m", "m");
        Activity screen = host.launch(shown -> { });
        // Follows each newly started activity while the current screen is not MainActivity. The
        // loop stops once MainActivity is reached or no further start shows up within the wait.
        while (!(screen instanceof MainActivity) && host.waitFor(() -> shadowOf(host.app).peekNextStartedActivity() != null))
            screen = host.follow();
        return (MainActivity) screen;
    }

    @Test
    public void eachTabShowsItsPageAndChatTabOpensARoom() throws Exception {
        // Registers the peer whose message later fills the chat tab.
        host.api.call("accountProc.php", "type", "regist", "id", "newevecamTabPeer", "nickname", "탭친구", "age", "25",
                "gender", "f", "profile_img_url", "", "profile_msg", "", "location", "", "pid", "");
        MainActivity main = launch();
        host.api.call("chatProc.php", "type", "send", "id", "newevecamTabPeer", "peer_id", MyApplication.GetUserID(main),
                "kind", "text", "pay_type", "", "content", "안녕", "peerNick", "");

        // tabs and pages are parallel arrays: index i gives both the tab button and the pager
        // position it should select.
        int[] tabs = {R.id.tv_tab_live, R.id.tv_tab_talk, R.id.tv_tab_chat, R.id.tv_tab_ranking, R.id.tv_tab_more};
        Class<?>[] pages = {TabLiveListFragment.class, TabTalkListFragment.class, TabChatRoomListFragment.class,
                TabRankingFragment.class, TabMoreFragment.class};
        ViewPager pager = main.findViewById(R.id.vp_main);
        // Walks from the last tab, index 4, down to the first.
        for (int i = tabs.length - 1; i >= 0; i--) {
            main.findViewById(tabs[i]).performClick();
            host.settle(300);
            assertEquals(i, pager.getCurrentItem());
            assertTrue(main.findViewById(tabs[i]).isSelected());
            // FragmentPagerAdapter tags its pages as android:switcher:<pager id>:<position>, so
            // page i is looked up by that tag.
            Fragment page = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.vp_main + ":" + i);
            assertTrue(pages[i].isInstance(page));
            // The selected page must have its user-visible hint set and its view on screen.
            assertTrue(page.getUserVisibleHint() && page.getView().isShown());
        }

        // The loop ends on the live tab, so the chat tab is tapped again.
        main.findViewById(R.id.tv_tab_chat).performClick();
        ListView rooms = main.findViewById(R.id.lv_chat_room);
        // One room is expected, the one created by the peer's message.
        assertTrue(host.waitFor(() -> rooms.getCount() == 1));
        shadowOf(rooms).performItemClick(0);
        // The room opened from the row must be for the peer, passed as calluserid.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatRoomDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("newevecamTabPeer", opened.getStringExtra("calluserid"));
    }
}
