/*
 * Shows a ranking list of users filtered by a gender tab and a period tab, with pull-to-refresh.
 * The selected tabs are stored as the tabs' own label text in searchGender and searchSort, and
 * that text is what getRankingList sends to the server. Each tab change and each pull calls
 * getRankingList(true). That call scrolls to the top and, on a successful reply, clears the
 * adapter, shows the period dates and refills the list. Taps on parts of a row go to one adapter
 * listener, which opens a profile or hands video and message requests to the hosting MainActivity.
 */
package com.valronix.day.app.home.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valronix.day.app.home.MainActivity;
import com.valronix.day.app.home.ProfileActivity;
import com.valronix.day.app.home.adapter.RankingListAdapter;
import com.valronix.day.app.http.CustomCallback;
import com.valronix.day.app.http.HttpService;
import com.valronix.day.app.model.RankingListInfo;
import com.valronix.day.cam.MyApplication;
import com.valronix.day.cam.R;

import org.json.JSONException;
import org.json.JSONObject;

public class TabRankingFragment extends Fragment {

    /**
     * Shared by getInstance, which creates it on the first call and returns the same object
     * afterwards.
     */
    static private TabRankingFragment instance = null;

    static public TabRankingFragment getInstance() {
        if(instance == null){
            instance = new TabRankingFragment();
        }
        return instance;
    }

    /**
     * The tab label views double as the source of the filter values: the selection fields are
     * compared with their text.
     */
    private TextView tvMan, tvWomen, tvToday, tvThisWeek, tvLastWeek, tvDuration;
    private RankingListAdapter mRankingAdapter;
    private LinearLayout llGenderBg, llSortBg;
    private ListView lvRanking;

    private SwipeRefreshLayout refreshLayout;
    private String searchGender, searchSort;
    private boolean flag_loading = false;
    /** Counts the requests sent; only the reply of the latest one is shown. */
    private int mRequest = 0;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tab_ranking, container, false);
        TextView marquee = v.findViewById(R.id.tv_marquee);
        // A TextView only scrolls its marquee while selected, so it is selected up front.
        marquee.setSelected(true);
        marquee.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This banner and the guide row both open the same rank point guide on the
                // MainActivity singleton.
                MainActivity.getInstance().showRankPointGuide();
            }
        });

        tvMan = v.findViewById(R.id.tv_man);
        tvWomen = v.findViewById(R.id.tv_women);
        tvToday = v.findViewById(R.id.tv_today);
        tvThisWeek = v.findViewById(R.id.tv_this_week);
        tvLastWeek = v.findViewById(R.id.tv_last_week);
        tvDuration = v.findViewById(R.id.tv_duration);
        llGenderBg = v.findViewById(R.id.ll_gender_bg);
        llSortBg = v.findViewById(R.id.ll_sort_bg);
        // Starts on the this-week period. The gender starts opposite the user: "f" sees the men
        // tab, and any other value sees the women tab.
        searchSort = tvThisWeek.getText().toString();
        if ("f".equals(MyApplication.getUserSex())) {
            searchGender = tvMan.getText().toString();
        } else {
            searchGender = tvWomen.getText().toString();
        }

        v.findViewById(R.id.ll_guide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.getInstance().showRankPointGuide();
            }
        });

        // Each period tab acts only when it is not already selected, so a repeat tap sends no
        // request. The spinner is switched on by hand because setting refreshing from code does
        // not fire the refresh listener. refreshLayout is assigned further down, but these
        // handlers only run after that has happened.
        tvToday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!searchSort.equals(tvToday.getText().toString())) {
                    searchSort = tvToday.getText().toString();
                    updateSortUI();

                    refreshLayout.setRefreshing(true);
                    getRankingList(true);
                }
            }
        });
        tvThisWeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!searchSort.equals(tvThisWeek.getText().toString())) {
                    searchSort = tvThisWeek.getText().toString();
                    updateSortUI();

                    refreshLayout.setRefreshing(true);
                    getRankingList(true);
                }
            }
        });
        tvLastWeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!searchSort.equals(tvLastWeek.getText().toString())) {
                    searchSort = tvLastWeek.getText().toString();
                    updateSortUI();

                    refreshLayout.setRefreshing(true);
                    getRankingList(true);
                }
            }
        });

        // The gender tabs follow the same rule as the period tabs, redrawing the two-state
        // background before reloading.
        tvMan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!searchGender.equals(tvMan.getText().toString())) {
                    searchGender = tvMan.getText().toString();
                    updateGenderUI();

                    refreshLayout.setRefreshing(true);
                    getRankingList(true);
                }

            }
        });

        tvWomen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!searchGender.equals(tvWomen.getText().toString())) {
                    searchGender = tvWomen.getText().toString();
                    updateGenderUI();

                    refreshLayout.setRefreshing(true);
                    getRankingList(true);
                }

            }
        });

        // Drawn once here so the initial selection is highlighted. These calls only touch the tab
        // views, so they can run before the list is set up.
        updateGenderUI();
        updateSortUI();

        lvRanking = v.findViewById(R.id.lv_ranking);
        // One listener serves every clickable part of every row. The view's tag must hold the
        // row's position as an Integer, since it is cast back and used to fetch the item.
        mRankingAdapter = new RankingListAdapter(getActivity(), "", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = (int)view.getTag();
                final RankingListInfo item = (RankingListInfo) mRankingAdapter.getItem(position);

                switch (view.getId()) {
                    case R.id.ll_bg:
                    case R.id.iv_image:
                        // Same-sex profiles are closed except for the user's own row: a matching
                        // sex with a different user id gives a toast, and anything else opens
                        // ProfileActivity with the row's fields as extras.
                        if (MyApplication.getUserSex().equals(item.getSex()) && !MyApplication.GetUserID(getActivity()).equals(item.getUserid())) {
                            Toast.makeText(getActivity(), R.string.not_show_gender, Toast.LENGTH_SHORT).show();
                        } else {
                            Intent intent = new Intent(getActivity(), ProfileActivity.class);
                            intent.putExtra("peer_id", item.getUserid());
                            intent.putExtra("index", item.getIndex());
                            intent.putExtra("profile_img_url", item.getProfileImgUrl());
                            intent.putExtra("nickname", item.getNickName());
                            intent.putExtra("sex", item.getSex());
                            intent.putExtra("age", item.getAge());
                            intent.putExtra("index", item.getIndex());
                            intent.putExtra("ulike", item.getUserLike());
                            intent.putExtra("confirm", item.getPhotoImgConfirm());
                            intent.putExtra("distance", item.getDistance());
                            intent.putExtra("content", item.getContent());
                            intent.putExtra("location", item.getLocation());
                            startActivity(intent);
                        }
                        break;
                    case R.id.rl_video_req:
                        // A statevideo of "1" makes the tap a no-op.
                        if (item.getVideoState().equals("1")) {
                            return;
                        }
                        ((MainActivity)getActivity()).requestVideoChat(item.getUserid(), item.getProfileImgUrl(), item.getNickName(), item.getAge(), item.getSex(), item.getUserLike(), item.getPhotoImgConfirm(), getActivity());
                        break;
                    case R.id.rl_msg_write:
                        // Messaging is refused for any same-sex row, the user's own included;
                        // otherwise MainActivity starts the chat with the row's details.
                        if (MyApplication.getUserSex().equals(item.getSex())) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.same_sex_msg_stop), Toast.LENGTH_SHORT).show();
                        } else {
                            ((MainActivity)getActivity()).talkButtonClick(getActivity(), item.getUserid(), item.getNickName(), item.getSex(), item.getAge(), item.getProfileImgUrl(), item.getPhotoImgConfirm(), "");
                        }
                        break;
                }
            }
        });

        lvRanking.setAdapter(mRankingAdapter);
        refreshLayout = v.findViewById(R.id.pull_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull is always a new load, so a request already running never blocks it.
                getRankingList(true);
            }
        });
        // 새로고침 아이콘의 컬러 리소스를 설정합니다.
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

        // First load for the default tabs; unlike tab taps, it does not switch the spinner on.
        getRankingList(true);
        return v;
    }

    /**
     * Has two states: the men label picks the btn04_r background, and any other value picks
     * btn04_l. The selected label gets the rank color and the other gets the plain text color.
     */
    private void updateGenderUI() {
        if (searchGender.equals(tvMan.getText().toString())) {
            llGenderBg.setBackgroundResource(R.mipmap.btn04_r);
            tvMan.setTextColor(getResources().getColor(R.color.color_rank));
            tvWomen.setTextColor(getResources().getColor(R.color.color_text));
        } else {
            llGenderBg.setBackgroundResource(R.mipmap.btn04_l);
            tvMan.setTextColor(getResources().getColor(R.color.color_text));
            tvWomen.setTextColor(getResources().getColor(R.color.color_rank));
        }
    }

    /**
     * Has three states, today, this week and otherwise last week. Each sets the matching
     * background and gives only the selected label the rank color.
     */
    private void updateSortUI() {
        if (searchSort.equals(tvToday.getText().toString())) {
            llSortBg.setBackgroundResource(R.mipmap.btn05_l);
            tvToday.setTextColor(getResources().getColor(R.color.color_rank));
            tvThisWeek.setTextColor(getResources().getColor(R.color.color_text));
            tvLastWeek.setTextColor(getResources().getColor(R.color.color_text));
        } else if (searchSort.equals(tvThisWeek.getText().toString())) {
            llSortBg.setBackgroundResource(R.mipmap.btn05_c);
            tvToday.setTextColor(getResources().getColor(R.color.color_text));
            tvThisWeek.setTextColor(getResources().getColor(R.color.color_rank));
            tvLastWeek.setTextColor(getResources().getColor(R.color.color_text));
        } else {
            llSortBg.setBackgroundResource(R.mipmap.btn05_r);
            tvToday.setTextColor(getResources().getColor(R.color.color_text));
            tvThisWeek.setTextColor(getResources().getColor(R.color.color_text));
            tvLastWeek.setTextColor(getResources().getColor(R.color.color_rank));
        }
    }

    /**
     * flag_loading drops calls that are not new loads while a request is in flight. A new load (a
     * tab switch or a pull) always goes, and the reply of the request it replaced is dropped, so the
     * list shows the tabs last chosen. The flag is cleared only inside the callback, on success or
     * failure.
     */
    private void getRankingList(final Boolean bNewLoad) {
        if (flag_loading && !bNewLoad) {
            return;
        }
        flag_loading = true;
        // Captured by the callback to compare with mRequest later. Two quick tab switches make
        // mRequest 1 and then 2; when reply 1 arrives, 1 != 2, so it is ignored and only reply 2
        // fills the list.
        final int request = ++mRequest;

        if (bNewLoad) {
            // A new load jumps back to the first row, since the list is about to be replaced.
            lvRanking.setSelection(0);
        }

        String myuid = MyApplication.GetUserID(getActivity());
        new HttpService(getActivity()).getRankinglist(myuid, searchGender, searchSort,
                new CustomCallback() {
                    @Override
                    public void onResponseResult(final boolean isSuccess, final String res) {
                        // No activity means the fragment was detached, and the reply is dropped
                        // before any view is touched.
                        if (getActivity() == null) return;
                        //UI Thread 접근
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Stale replies stop here before touching the spinner, which stays
                                // on for the newer request still in flight.
                                if (request != mRequest) return;
                                refreshLayout.setRefreshing(false);
                                if (isSuccess) {
                                    try {
                                        JSONObject jObject = new JSONObject(res);
                                        // A reply whose result is not "success" leaves the list
                                        // and dates as they were and only ends the loading state.
                                        if ("success".equals(jObject.getString("result"))) {

                                            // Old rows are removed only now, after a good reply,
                                            // so a failed load keeps the previous list on screen.
                                            if (bNewLoad) {
                                                mRankingAdapter.removeListItem();
                                            }
                                            String sDate = jObject.getString("start_date");
                                            String eDate = jObject.getString("end_date");
                                            // Equal dates show as a single date; otherwise a start
                                            // A and an end B show as "A ~ B".
                                            if (sDate.equals(eDate)) {
                                                tvDuration.setText(sDate);
                                            } else {
                                                tvDuration.setText(sDate + " ~ " + eDate);
                                            }

                                            // user_list is passed to the adapter as raw JSON text
                                            // for the adapter to parse, and notifyDataSetChanged
                                            // then redraws the ListView.
                                            mRankingAdapter.addListItem(jObject.getString("user_list"));
                                            mRankingAdapter.notifyDataSetChanged();
                                        }
                                    } catch (JSONException e) {
                                        // A JSON error shows the parser message; the flag below is
                                        // still cleared because the exception is caught before it.
                                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                                flag_loading = false;
                            }
                        });
                    }
                });
    }


}
