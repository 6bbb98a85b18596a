/*
 * Shows the user's chat rooms in a paged, pull-to-refresh list. getChatRoomList is the only
 * loader. A fresh load (page 0, bNewLoad) replaces the rows, and reaching the bottom appends the
 * next page until the server's total_page is reached. Fresh loads come from onCreateView, from
 * pull-to-refresh, from the tab becoming visible after its first resume, and from each
 * UPDATE_CHAT_ROOM_LIST broadcast. flag_loading allows one request at a time, so a trigger during
 * a request is dropped, not queued.
 */
package com.valronix.day.app.home.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valronix.day.app.dlg.PopupProfileDialog;
import com.valronix.day.app.home.ChatRoomDetailActivity;
import com.valronix.day.app.home.adapter.ChatRoomListAdapter;
import com.valronix.day.app.http.CustomCallback;
import com.valronix.day.app.http.HttpService;
import com.valronix.day.app.model.ChatRoomListInfo;
import com.valronix.day.cam.Common;
import com.valronix.day.cam.MyApplication;
import com.valronix.day.cam.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's chat rooms, one tab of MainActivity. A row opens the room; the profile icon opens the
 * profile card, as in the other lists.
 */
public class TabChatRoomListFragment extends Fragment {
    private ListView lvChatRoom;
    private TextView tvEmpty;
    private SwipeRefreshLayout refreshLayout;
    private ChatRoomListAdapter chatRoomAdapter;
    /**
     * mListPage counts the pages loaded, which makes it the next page to request; mTotalPage is
     * the server's page count. Example: with total_page 3, pages 0, 1 and 2 load, then 3 > 3 fails
     * and paging stops.
     */
    private int mListPage = 0;
    private int mTotalPage = 0;
    private boolean flag_loading = false;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_chat_room_list, container, false);
        tvEmpty = rootView.findViewById(R.id.tv_chat_room_empty);
        refreshLayout = rootView.findViewById(R.id.srl_chat_room);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getChatRoomList(0, true);
            }
        });

        lvChatRoom = rootView.findViewById(R.id.lv_chat_room);
        // The icon's tag must hold the row position as an Integer, because it is cast to int to
        // find the item.
        chatRoomAdapter = new ChatRoomListAdapter(getActivity(), "", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatRoomListInfo item = (ChatRoomListInfo) chatRoomAdapter.getItem((int) v.getTag());
                PopupProfileDialog popupProfileDialog = new PopupProfileDialog();
                popupProfileDialog.peer_id = item.getPeerId();
                popupProfileDialog.peer_profile_img_url = item.getPeerProfileImgUrl();
                popupProfileDialog.peer_nickname = item.getPeerNickName();
                popupProfileDialog.peer_sex = item.getPeerSex();
                popupProfileDialog.peer_age = item.getPeerAge();
                popupProfileDialog.peer_confirm = item.getImgConfirm();
                popupProfileDialog.peer_distance = item.getDistance();
                popupProfileDialog.peer_location = item.getPeerLocation();
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                // The card is added as a fragment into the hosting activity's dl_content_bg
                // container, under the tag "PopupProfileDialog".
                fragmentTransaction.add(R.id.dl_content_bg, popupProfileDialog, "PopupProfileDialog");
                fragmentTransaction.commit();
            }
        });
        lvChatRoom.setAdapter(chatRoomAdapter);
        lvChatRoom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), ChatRoomDetailActivity.class);
                intent.putExtra("calluserid", ((ChatRoomListInfo) chatRoomAdapter.getItem(position)).getPeerId());
                startActivity(intent);
            }
        });
        lvChatRoom.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // This fires while the last row is visible. totalItemCount != 0 stops an empty
                // list from asking for a next page, and flag_loading stops repeated onScroll calls
                // from requesting the same page twice.
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
                    if (!flag_loading && mTotalPage > mListPage) {
                        getChatRoomList(mListPage, false);
                    }
                }
            }
        });

        // Only senders holding Common.RECEIVER_PERMISSION can trigger a reload. The matching
        // unregister is in onDestroyView, so each created view registers once.
        getActivity().registerReceiver(mBroadcastReceiver, new IntentFilter(Common.UPDATE_CHAT_ROOM_LIST), Common.RECEIVER_PERMISSION, null);
        getChatRoomList(0, true);
        return rootView;
    }

    /**
     * Before the first onResume, setUserVisibleHint may run before onCreateView, and loading then
     * would touch views that do not exist yet.
     */
    private boolean calledResume = false;
    @Override
    public void onResume() {
        super.onResume();
        calledResume = true;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Every time the tab becomes visible after the first resume, the rooms reload from page 0.
        if (isVisibleToUser && calledResume)
            getChatRoomList(0, true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(mBroadcastReceiver);
    }

    private void getChatRoomList(int page, boolean bNewLoad) {
        // A call made while another is in flight is dropped, even a refresh; the pending response
        // still stops the spinner.
        if (flag_loading) return;
        flag_loading = true;
        if (bNewLoad) mListPage = 0;

        new HttpService(getActivity()).getChatRoomList(MyApplication.GetUserID(getActivity()), MyApplication.getUserLongitude(),
                MyApplication.getUserLatitude(), page, "", new CustomCallback() {
                    @Override
                    public void onResponseResult(boolean isSuccess, String res) {
                        // A response arriving after the fragment is detached is ignored.
                        if (getActivity() == null) return;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The spinner stops on every response, whether it succeeded or
                                // failed.
                                refreshLayout.setRefreshing(false);
                                if (isSuccess) {
                                    try {
                                        JSONObject resultJSON = new JSONObject(res);
                                        // Any other result value leaves the rows and page counters
                                        // unchanged.
                                        if ("success".equals(resultJSON.getString("result"))) {
                                            // Rows are cleared only once the new page has arrived,
                                            // so a refresh keeps showing the old rows until then.
                                            if (bNewLoad) chatRoomAdapter.removeAllItem();
                                            mTotalPage = Integer.parseInt(resultJSON.getString("total_page"));
                                            chatRoomAdapter.addListItem(resultJSON.getString("roomList"));
                                            chatRoomAdapter.notifyDataSetChanged();
                                            // Counted only after a page was added, so a failed
                                            // page is requested again on the next scroll to the
                                            // bottom.
                                            mListPage++;
                                        }
                                    } catch (JSONException ex) {
                                        Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                                tvEmpty.setVisibility(chatRoomAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                                flag_loading = false;
                            }
                        });
                    }
                });
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast starts a reload from page 0, unless a load is already running.
            getChatRoomList(0, true);
        }
    };
}
