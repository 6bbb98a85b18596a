/*
 * Shows a paged list of posts under five tabs (the TYPE_MENU_TALK values all, district, city, near
 * and me), with pull-to-refresh, loading more on scroll, writing a post, deleting the user's own
 * post and opening a poster's profile. Every load goes through getTalkList. It sends the current
 * tab and the user's stored id, sex, coordinates and location names through HttpService, and on a
 * successful reply it clears or appends adapter rows and advances the page count. Tab clicks,
 * pulling, becoming visible again, a delete and the ACT_UPDATE_TALK_LIST broadcast all ask for
 * page 0 as a new load, while scrolling to the last row asks for the next page. menuType,
 * mListPage, mTotalPage, flag_loading and mRequest are shared by these paths. The receiver is
 * registered in onCreateView and unregistered in onDestroyView.
 */
package com.valronix.day.app.home.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valronix.day.app.common.Utils;
import com.valronix.day.app.dlg.PopupProfileDialog;
import com.valronix.day.app.dlg.TalkWriteDialog;
import com.valronix.day.app.home.MainActivity;
import com.valronix.day.app.home.adapter.TalkListAdapter;
import com.valronix.day.app.http.CustomCallback;
import com.valronix.day.app.http.HttpService;
import com.valronix.day.app.model.TYPE_MENU_TALK;
import com.valronix.day.app.model.TalkListItem;
import com.valronix.day.cam.Common;
import com.valronix.day.cam.MyApplication;
import com.valronix.day.cam.R;

import org.json.JSONException;
import org.json.JSONObject;

public class TabTalkListFragment extends Fragment implements View.OnClickListener {
    /**
     * Created on the first getInstance call and then returned on every later call, so the tab
     * state below lives on across view rebuilds.
     */
    private static TabTalkListFragment instance = null;
    private SwipeRefreshLayout refreshLayout;

    private ListView lvTalk;
    private TalkListAdapter talkAdapter;

    private RelativeLayout rlDotAll;
    private RelativeLayout rlDotZone;
    private RelativeLayout rlDotTown;
    private RelativeLayout rlDotNear;
    private RelativeLayout rlDotMytalk;

    private TextView tvAll;
    private TextView tvZone;
    private TextView tvTown;
    private TextView tvNear;
    private TextView tvMytalk;

    /**
     * Starts as none, which matches no tab, so the first setAndUpdateMenu call passes its early
     * return and does the styling and the load.
     */
    private TYPE_MENU_TALK menuType = TYPE_MENU_TALK.none;

    /**
     * Number of pages appended since the last new load, which is also the next page index to
     * request; it is reset to 0 only when a new load's reply succeeds.
     */
    int mListPage = 0;
    /**
     * Page count reported by the server in total_page. It starts at 1 so the scroll check allows a
     * load before any reply has arrived.
     */
    int mTotalPage = 1;

    /**
     * Set once by onResume and never cleared, so setUserVisibleHint reloads only after the
     * fragment has resumed at least once.
     */
    private boolean calledResume = false;

    public static TabTalkListFragment getInstance() {
        if (instance == null) instance = new TabTalkListFragment();
        return instance;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tab_talk, container, false);

        rootView.findViewById(R.id.rl_menu_all).setOnClickListener(this);
        rootView.findViewById(R.id.rl_menu_zone).setOnClickListener(this);
        rootView.findViewById(R.id.rl_menu_town).setOnClickListener(this);
        rootView.findViewById(R.id.rl_menu_near).setOnClickListener(this);
        rootView.findViewById(R.id.rl_menu_mytalk).setOnClickListener(this);

        rootView.findViewById(R.id.tv_talk_write).setOnClickListener(this);

        tvAll = rootView.findViewById(R.id.tv_all);
        tvZone = rootView.findViewById(R.id.tv_zone);
        tvTown = rootView.findViewById(R.id.tv_town);
        tvNear = rootView.findViewById(R.id.tv_near);
        tvMytalk = rootView.findViewById(R.id.tv_mytalk);

        rlDotAll = rootView.findViewById(R.id.rl_dot_all);
        rlDotZone = rootView.findViewById(R.id.rl_dot_zone);
        rlDotTown = rootView.findViewById(R.id.rl_dot_town);
        rlDotNear = rootView.findViewById(R.id.rl_dot_near);
        rlDotMytalk = rootView.findViewById(R.id.rl_dot_mytalk);

        refreshLayout = rootView.findViewById(R.id.pull_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull reloads page 0 of the current tab as a new load; the spinner started by
                // the pull is stopped by the reply handler.
                getTalkList(menuType.toString(), 0, true);
            }
        });
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        lvTalk = rootView.findViewById(R.id.community_list);
        // Row clicks come back here, and each clicked view's tag must hold its row position as an
        // Integer for the cast below.
        talkAdapter = new TalkListAdapter(getActivity(), "", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (int) v.getTag();
                TalkListItem item = (TalkListItem) talkAdapter.getItem(position);
                switch (v.getId()) {
                    // A tap on the avatar or on the row background copies the post's author fields
                    // into a PopupProfileDialog and adds it over dl_content_bg, tagged
                    // "PopupProfileDialog".
                    case R.id.iv_image:
                    case R.id.ll_bg:
                        PopupProfileDialog popupProfileDialog = new PopupProfileDialog();
                        popupProfileDialog.peer_id = item.getUserid();
                        popupProfileDialog.peer_profile_img_url = item.getProfileImgUrl();
                        popupProfileDialog.peer_nickname = item.getNickName();
                        popupProfileDialog.peer_sex = item.getSex();
                        popupProfileDialog.peer_age = item.getAge();
                        popupProfileDialog.peer_index = item.getIndex();
                        popupProfileDialog.peer_confirm = item.getProfileImgConfirm();
                        popupProfileDialog.peer_distance = item.getDistance();
                        popupProfileDialog.peer_content = item.getContent();
                        popupProfileDialog.peer_location = item.getLocation();
                        FragmentTransaction fragmentTransaction =
                                getActivity().getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.add(R.id.dl_content_bg, popupProfileDialog, "PopupProfileDialog");
                        fragmentTransaction.commit();
                        break;

                    case R.id.rl_write_delete:
                        // Same sex as the author, on someone else's post, gives only a toast. The
                        // user's own post opens a delete confirmation. Any other post sends its
                        // author details and distance to MainActivity.talkButtonClick.
                        if (MyApplication.getUserSex().equals(item.getSex()) && !MyApplication.GetUserID(getActivity()).
                                equals(item.getUserid())) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.same_sex_msg_stop), Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            // Reached either for the user's own post or for an author of another
                            // sex; only the first case offers deletion.
                            if (MyApplication.GetUserID(getActivity()).equals(item.getUserid())) {
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(getResources().getString(R.string.alarm))
                                        .setMessage(getResources().getString(R.string.delete_sel_item))
                                        .setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // The post's index is passed, together with its
                                                // photo URL.
                                                deleteTalk(MyApplication.GetUserID(getActivity()), item.getIndex(), item.getPhotoImgUrl());
                                            }
                                        })
                                        .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                            // Cancel does nothing beyond closing the dialog, and
                                            // setCancelable(false) means the dialog cannot be
                                            // dismissed without choosing a button.
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                            }
                                        }).setCancelable(false).create().show();
                            } else {
                                // An empty or non-numeric latitude or longitude gives no distance.
                                String dist = null;
                                try {
                                    // The post's latitude and longitude strings are parsed and
                                    // passed to Utils.getDistanceDiff; dist stays null when
                                    // parsing fails.
                                    dist = Utils.getDistanceDiff(getActivity(), Double.valueOf(item.getLatitude()), Double.valueOf(item.getLongitude()));
                                } catch (NumberFormatException ignore) {
                                }
                                ((MainActivity)getActivity()).talkButtonClick(getActivity(), item.getUserid()
                                        , item.getNickName()
                                        , item.getSex()
                                        , item.getAge()
                                        , item.getProfileImgUrl()
                                        , item.getProfileImgConfirm()
                                        , dist);
                            }
                        }
                        break;
                }
            }
        });
        lvTalk.setAdapter(talkAdapter);
        lvTalk.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True when the last row is on screen; for example, first visible 10 plus 5
                // visible equals a total of 15. The non-zero total stops an empty list from asking
                // for more.
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
                    // Asks for the next page only while no request is pending and pages remain.
                    // With total_page 3, replies move mListPage from 1 to 2 to 3, and then 3 > 3
                    // stops further requests.
                    if (!flag_loading && mTotalPage > mListPage) {
                        // Appends page mListPage without clearing rows; the reply handler
                        // increments mListPage on success.
                        getTalkList(menuType.toString(), mListPage, false);
                    }
                }
            }
        });

        IntentFilter filterReceive = new IntentFilter();
        filterReceive.addAction(Common.ACT_UPDATE_TALK_LIST);
        // Only broadcasts sent with Common.RECEIVER_PERMISSION are delivered, and the null handler
        // means onReceive runs on the main thread. This registration is paired with the unregister
        // in onDestroyView.
        getActivity().registerReceiver(mBroadcastReceiver, filterReceive, Common.RECEIVER_PERMISSION, null);

        // Styles the menu and starts the first load. menuType goes back to none first, so a view made
        // again on this same object (the pager drops it two tabs away) is styled and loaded too.
        menuType = TYPE_MENU_TALK.none;
        setAndUpdateMenu(TYPE_MENU_TALK.all);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks that the view exists and has resumed, which gates the reload in
        // setUserVisibleHint.
        calledResume = true;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When the page becomes visible again after a resume, it reloads page 0 of the current tab
        // as a new load, replacing any pending request.
        if (isVisibleToUser && calledResume) {
            getTalkList(menuType.toString(), 0, true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the receiver registered in onCreateView, so broadcasts stop once the list view
        // is gone.
        getActivity().unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void onClick(View view) {
        FragmentTransaction fragmentTransaction;

        // Each of the five menu rows selects its tab through setAndUpdateMenu. The write button
        // adds a TalkWriteDialog over dl_content_bg.
        switch (view.getId()) {
            case R.id.rl_menu_all:
                setAndUpdateMenu(TYPE_MENU_TALK.all);
                break;
            case R.id.rl_menu_zone:
                setAndUpdateMenu(TYPE_MENU_TALK.district);
                break;
            case R.id.rl_menu_town:
                setAndUpdateMenu(TYPE_MENU_TALK.city);
                break;
            case R.id.rl_menu_near:
                setAndUpdateMenu(TYPE_MENU_TALK.near);
                break;
            case R.id.rl_menu_mytalk:
                setAndUpdateMenu(TYPE_MENU_TALK.me);
                break;

            case R.id.tv_talk_write:
                fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                TalkWriteDialog talkWriteDialog = new TalkWriteDialog();
                fragmentTransaction.add(R.id.dl_content_bg, talkWriteDialog, "TalkWriteDialog");
                fragmentTransaction.commit();
                break;
        }
    }

    /**
     * Each branch draws one tab label in bold with color_rank and shows its dot. The other four
     * are reset to color_text, the default typeface and an invisible dot, so the dots keep their
     * layout space. Every tab change then shows the spinner and reloads page 0.
     */
    private void setAndUpdateMenu(TYPE_MENU_TALK _menu) {
        // Re-selecting the current tab does nothing.
        if (menuType == _menu) return;
        menuType = _menu;
        if (menuType == TYPE_MENU_TALK.all) {
            tvAll.setTextColor(getActivity().getResources().getColor(R.color.color_rank));
            tvAll.setTypeface(Typeface.DEFAULT_BOLD);
            rlDotAll.setVisibility(View.VISIBLE);

            tvZone.setTextColor(getActivity().getResources().getColor(R.color.color_text));
            tvZone.setTypeface(Typeface.DEFAULT);
            rlDotZone.setVisibility(View.INVISIBLE);

            tvTown.setTextColor(getActivity().getResources().getColor(R.color.color_text));
            tvTown.setTypeface(Typeface.DEFAULT);
            rlDotTown.setVisibility(View.INVISIBLE);

            tvNear.setTextColor(getActivity().getResources().getColor(R.color.color_text));
            tvNear.setTypeface(Typeface.DEFAULT);
            rlDotNear.setVisibility(View.INVISIBLE);

            tvMytalk.setTextColor(getActivity().getResources().getColor(R.color.color_text));
            tvMytalk.setTypeface(Typeface.DEFAULT);
            rlDotMytalk.setVisibility(View.INVISIBLE);
        } else if (menuType == TYPE_MENU_TALK.district) {
            tvAll.setTextColor(getActivity().getResources().getColor(R.color.color_text));
            tvAll.setTypeface(Typeface.DEFAULT);
            rlDotAll.setVisibility(View.INVISIBLE);

            tvZone.setTextColor(getActivity().getResources().getColor(R.color.color_rank));
            tvZone.setTypeface(Typeface.DEFAULT_BOLD);
            rlDotZone.setVisibility(View.VISIBLE);

            tvTown.setTextColor(getActivity().getResources().getColor(R.color.color_text));
            tvTown.setTypeface(Typeface.DEFAULT);
            rlDotTown.setVisibility(View.INVISIBLE);

            tvNear.setTextColor(getActivity().getResources().getColor(R.color.color_text));
            tvNear.setTypeface(Typeface.DEFAULT);
            rlDotNear.setVisibility(View.INVISIBLE);

            tvMytalk.setTextColor(getActivity().getResources().getColor(R.color.color_text));
            tvMytalk.setTypeface(Typeface.DEFAULT);
            rlDotMytalk.setVisibility(View.INVISIBLE);
        } else if (menuType == TYPE_MENU_TALK.city) {
            tvAll.setTextColor(getActivity().getResources().getColor(R.color.color_text));
            tvAll.setTypeface(Typeface.DEFAULT);
            rlDotAll.setVisibility(View.INVISIBLE);

            tvZone.setTextColor(getActivity().getResources().getColor(R.color.color_text));
            tvZone.setTypeface(Typeface.DEFAULT);
            rlDotZone.setVisibility(View.INVISIBLE);

            tvTown.setTextColor(getActivity().getResources().getColor(R.color.color_rank));
            tvTown.setTypeface(Typeface.DEFAULT_BOLD);
            rlDotTown.setVisibility(View.VISIBLE);

            tvNear.setTextColor(getActivity().getResources().getColor(R.color.color_text));
            tvNear.setTypeface(Typeface.DEFAULT);
            rlDotNear.setVisibility(View.INVISIBLE);

            tvMytalk.setTextColor(getActivity().getResources().getColor(R.color.color_text));
            tvMytalk.setTypeface(Typeface.DEFAULT);
            rlDotMytalk.setVisibility(View.INVISIBLE);
        } else if (menuType == TYPE_MENU_TALK.near) {
            tvAll.setTextColor(getActivity().getResources().getColor(R.color.color_text));
            tvAll.setTypeface(Typeface.DEFAULT);
            rlDotAll.setVisibility(View.INVISIBLE);

            tvZone.setTextColor(getActivity().getResources().getColor(R.color.color_text));
            tvZone.setTypeface(Typeface.DEFAULT);
            rlDotZone.setVisibility(View.INVISIBLE);

            tvTown.setTextColor(getActivity().getResources().getColor(R.color.color_text));
            tvTown.setTypeface(Typeface.DEFAULT);
            rlDotTown.setVisibility(View.INVISIBLE);

            tvNear.setTextColor(getActivity().getResources().getColor(R.color.color_rank));
            tvNear.setTypeface(Typeface.DEFAULT_BOLD);
            rlDotNear.setVisibility(View.VISIBLE);

            tvMytalk.setTextColor(getActivity().getResources().getColor(R.color.color_text));
            tvMytalk.setTypeface(Typeface.DEFAULT);
            rlDotMytalk.setVisibility(View.INVISIBLE);
        } else if (menuType == TYPE_MENU_TALK.me) {
            tvAll.setTextColor(getActivity().getResources().getColor(R.color.color_text));
            tvAll.setTypeface(Typeface.DEFAULT);
            rlDotAll.setVisibility(View.INVISIBLE);

            tvZone.setTextColor(getActivity().getResources().getColor(R.color.color_text));
            tvZone.setTypeface(Typeface.DEFAULT);
            rlDotZone.setVisibility(View.INVISIBLE);

            tvTown.setTextColor(getActivity().getResources().getColor(R.color.color_text));
            tvTown.setTypeface(Typeface.DEFAULT);
            rlDotTown.setVisibility(View.INVISIBLE);

            tvNear.setTextColor(getActivity().getResources().getColor(R.color.color_text));
            tvNear.setTypeface(Typeface.DEFAULT);
            rlDotNear.setVisibility(View.INVISIBLE);

            tvMytalk.setTextColor(getActivity().getResources().getColor(R.color.color_rank));
            tvMytalk.setTypeface(Typeface.DEFAULT_BOLD);
            rlDotMytalk.setVisibility(View.VISIBLE);
        }

        // The spinner is shown before the request goes out and is hidden by the reply handler once
        // the latest request answers.
        refreshLayout.setRefreshing(true);
        getTalkList(menuType.toString(), 0, true);
    }

    /**
     * 내 게시물 삭제
     */
    private void deleteTalk(String myid, String index, String _photo_img_url) {
        // Sends the user id, the post index and the photo URL; the reply is handled on the UI
        // thread and ends in a toast.
        HttpService httpService = new HttpService(getActivity());
        httpService.deleteTalk(myid, index, _photo_img_url, new CustomCallback() {
            @Override
            public void onResponseResult(boolean isSuccess, String res) {
                // A reply that arrives after the fragment has left its activity is dropped, since
                // the toasts and list below need a context.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A failed request shows nothing. A reply without a result field raises
                        // JSONException and its message is shown as a toast.
                        if (isSuccess) {
                            try {
                                JSONObject resultJSON = new JSONObject(res);
                                // Putting the literal first makes a null result count as failure.
                                if ("success".equals(resultJSON.getString("result"))) {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.success_del), Toast.LENGTH_SHORT)
                                            .show();
                                } else {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.working_process_error), Toast.LENGTH_SHORT)
                                            .show();
                                }
                                // Reloads the list from its first page, even when the server did
                                // not report success.
                                getTalkList(menuType.toString(), 0, true);
                            } catch (JSONException ex) {
                                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }
                    }
                });
            }
        });
    }

    private boolean flag_loading = false;
    /** Counts the list requests sent; only the reply of the latest one is shown. */
    private int mRequest = 0;

    /**
     * 게시글 목록받아오기
     */
    private void getTalkList(String menuType, int page, Boolean bNewLoad) {
        // Only one list request runs at a time. A page asked for while one is pending is dropped,
        // not queued; a new load (tab, pull, reload) always goes, and the reply of the request it
        // replaced is dropped. The flag is cleared only in the response handler below.
        if (flag_loading == true && !bNewLoad) return;
        flag_loading = true;
        // Captured by the reply handler so it can compare itself with the latest count. For
        // example, a page request takes number 4, a tab click then takes 5, and when reply 4
        // arrives it is ignored.
        final int request = ++mRequest;

        // A new load scrolls to the top before the request is sent; the count restarts at page 0
        // once its rows replace the old ones.
        if (bNewLoad) {
            lvTalk.setSelection(0);
        }

        // User id, sex, coordinates and three location names are read from MyApplication on every
        // call, so each request carries their current values.
        String myID = MyApplication.GetUserID(getActivity());
        String sex = MyApplication.getUserSex();
        String lon = MyApplication.getUserLongitude();
        String lat = MyApplication.getUserLatitude();
        String dong = MyApplication.getUserLocation();
        String gu = MyApplication.getUserCity1();
        String city = MyApplication.getUserCity2();

        HttpService httpService = new HttpService(getActivity());
        httpService.getTalkList(myID, sex, lon, lat, dong, gu, city, menuType
                , Integer.toString(page)
                , new CustomCallback() {
                    @Override
                    public void onResponseResult(boolean isSuccess, String res) {
                        // After the fragment has left its activity the reply is dropped, so no
                        // views are touched.
                        if (getActivity() == null) return;
                        // Posts the handling to the UI thread, where the list, the spinner and the
                        // toasts may be changed.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Any reply other than the latest is ignored, without changing the
                                // spinner, rows or flag; the latest request's reply clears them.
                                if (request != mRequest) return;
                                refreshLayout.setRefreshing(false);
                                if (isSuccess) {
                                    try {
                                        JSONObject resultJSON = new JSONObject(res);

                                        if ("success".equals(resultJSON.getString("result"))) {
                                            // Old rows are cleared and the page count reset only
                                            // once the new load has succeeded, so a failed tab
                                            // change or pull leaves the previous rows shown.
                                            if (bNewLoad) {
                                                talkAdapter.removeListItem();
                                                mListPage = 0;
                                            }

                                            // Replaces the page limit with each reply, so the
                                            // scroll check follows the server's latest count.
                                            mTotalPage = Integer.parseInt(resultJSON.getString("total_page"));
                                            // boardList is passed as a raw string with the tab
                                            // name, and the adapter parses and appends it.
                                            talkAdapter.addListItem(resultJSON.getString("boardList"), menuType);
                                            talkAdapter.notifyDataSetChanged();
                                            // Counts this page as loaded. After a new load it
                                            // becomes 1, so the next scroll asks for page 1.
                                            mListPage++;
                                        }

                                    } catch (JSONException ex) {
                                        Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                }
                                // Cleared after success, failure or a JSON error alike, letting
                                // the next scroll-triggered page load through.
                                flag_loading = false;
                            }
                        });
                    }
                });
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter holds only ACT_UPDATE_TALK_LIST, so this check matches every delivered
            // intent.
            if (intent.getAction().equals(Common.ACT_UPDATE_TALK_LIST)) {
                // Reloads page 0 of the current tab, in place of any request still pending.
                getTalkList(menuType.toString(), 0, true);
            }
        }
    };
}
