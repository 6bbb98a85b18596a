/*
 * Shows a paged grid of live users and a horizontal strip of recommended users, filtered by gender
 * and sorted by one of two orders picked with on-screen toggles. Every load goes through
 * getLiveList, whose reply fills or extends the grid and then calls getRecomList to refill the
 * strip, so the two requests always run one after the other. The shared mRequest counter lets only
 * the replies of the latest load touch the views. flag_loading is set by getLiveList and cleared
 * by the recommendation reply, so scroll paging waits for both requests. Tapping an entry in
 * either list opens a PopupProfileDialog filled from that entry.
 */
package com.valronix.day.app.home.fragment;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valronix.day.app.common.Utils;
import com.valronix.day.app.dlg.PopupProfileDialog;
import com.valronix.day.app.home.adapter.LiveListAdapter;
import com.valronix.day.app.home.adapter.RecomRecyclerViewAdapter;
import com.valronix.day.app.http.CustomCallback;
import com.valronix.day.app.http.HttpService;
import com.valronix.day.app.model.LiveListInfo;
import com.valronix.day.app.model.RecomListInfo;
import com.valronix.day.app.model.TYPE_GENDER;
import com.valronix.day.app.model.TYPE_SORT;
import com.valronix.day.cam.MyApplication;
import com.valronix.day.cam.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself with the recommendation adapter, so taps on the horizontal strip arrive in
 * onItemClick at the end of this class.
 */
public class TabLiveListFragment extends Fragment implements RecomRecyclerViewAdapter.ItemClickListener {

    /**
     * Shared by every getInstance call. Once created, the same fragment object is handed back
     * until the static field is reset.
     */
    private static TabLiveListFragment instance = null;

    private GridView gvLive;
    private LiveListAdapter adpLiveList;
    private ArrayList<LiveListInfo> arrLiveInfo;

    private RecyclerView svRecom;
    private RecomRecyclerViewAdapter adpRecomList;
    private ArrayList<RecomListInfo> arrRecomInfo;

    /**
     * mListPage counts the pages already added to the grid and is also the index of the next page
     * to ask for. mTotalPage is the page count from the last successful reply. It starts at 1, so
     * only page 0 can load before any reply arrives.
     */
    private int mListPage = 0, mTotalPage = 1;

    private LinearLayout llSortBg, llGenderBg;
    private TextView tvConnect, tvPopularity, tvMan, tvWomen;
    private TYPE_SORT searchSort = TYPE_SORT.CONNECT;
    /**
     * Replaced in onCreateView by the gender opposite the user's own, so this initial value only
     * matters before the view is built.
     */
    private TYPE_GENDER searchGender = TYPE_GENDER.MAN;

    private SwipeRefreshLayout refreshLayout;
    /**
     * Set by getLiveList and cleared only in the recommendation reply. While it is set,
     * scroll-triggered page loads are dropped.
     */
    private boolean flag_loading = false;
    /** Counts the live-list requests sent; only the replies of the latest one are shown. */
    private int mRequest = 0;

    /**
     * Lazily creates the one instance on first call. This is not synchronized, so it assumes calls
     * come from a single thread such as the UI thread.
     */
    public static TabLiveListFragment getInstance() {
        if (instance == null) {
            instance = new TabLiveListFragment();
        }
        return instance;
    }


    /**
     * Builds the view and wires every control, then starts the first load. getLiveList runs last
     * because it touches gvLive and refreshLayout, which are found further down in this method.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tab_live, container, false);

        // A user whose stored sex is "f" starts on the MAN filter. Any other value, including an
        // empty one, starts on WOMEN.
        if (MyApplication.getUserSex().equals("f")) {
            searchGender = TYPE_GENDER.MAN;
        } else {
            searchGender = TYPE_GENDER.WOMEN;
        }

        svRecom = rootView.findViewById(R.id.sv_recom);
        svRecom.setHasFixedSize(true);
        ImageView ivArrow = rootView.findViewById(R.id.iv_arrow);
        // Toggles the recommendation strip between shown and gone and swaps the arrow icon to
        // match. Hiding the strip does not stop it from being refilled.
        rootView.findViewById(R.id.rl_arrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (svRecom.getVisibility() == View.VISIBLE) {
                    svRecom.setVisibility(View.GONE);
                    ivArrow.setImageResource(R.mipmap.ic_arrow_o);
                } else {
                    svRecom.setVisibility(View.VISIBLE);
                    ivArrow.setImageResource(R.mipmap.ic_arrow_c);
                }
            }
        });


        ArrayList<Integer> arr_color = new ArrayList<Integer>();
        arr_color.add(Color.BLUE);
        arr_color.add(Color.YELLOW);
        arr_color.add(Color.MAGENTA);
        arr_color.add(Color.RED);
        arr_color.add(Color.BLACK);


        ArrayList<String> aar_texts = new ArrayList<String>();
        aar_texts.add("Horse");
        aar_texts.add("Cow");
        aar_texts.add("Camel");
        aar_texts.add("Sheep");
        aar_texts.add("Goat");


        // A horizontal, non-reversed layout, so the strip scrolls sideways with the first entry on
        // the left.
        LinearLayoutManager rv_manager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);

        svRecom.setLayoutManager(rv_manager);

        arrRecomInfo = new ArrayList<>();

        // The adapter keeps a reference to arrRecomInfo. getRecomList clears and refills that same
        // list, then calls notifyDataSetChanged, so the list must never be replaced with a new
        // object.
        adpRecomList = new RecomRecyclerViewAdapter(getActivity(), arrRecomInfo);
        adpRecomList.setClickListener(this);
        svRecom.setAdapter(adpRecomList);

        // The button does what a pull does: it shows the spinner and starts a fresh load of page
        // 0. refreshLayout is assigned later in this method, but before any click can run.
        rootView.findViewById(R.id.ll_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshLayout.setRefreshing(true);
                getLiveList(0, true);
            }
        });

        llSortBg = rootView.findViewById(R.id.ll_sort);
        tvConnect = rootView.findViewById(R.id.tv_connect);
        tvPopularity = rootView.findViewById(R.id.tv_popularity);

        llGenderBg = rootView.findViewById(R.id.ll_gender);
        tvMan = rootView.findViewById(R.id.tv_man);
        tvWomen = rootView.findViewById(R.id.tv_women);

        // Each toggle acts only when its value changes. A tap on the option already chosen neither
        // restyles the controls nor sends a request. A change restyles them and then starts a
        // fresh load.
        tvConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (searchSort != TYPE_SORT.CONNECT) {
                    searchSort = TYPE_SORT.CONNECT;
                    updateSortUI();

                    refreshLayout.setRefreshing(true);
                    getLiveList(0, true);
                }
            }
        });

        tvPopularity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (searchSort != TYPE_SORT.POPULARITY) {
                    searchSort = TYPE_SORT.POPULARITY;
                    updateSortUI();

                    refreshLayout.setRefreshing(true);
                    getLiveList(0, true);
                }
            }
        });

        tvMan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (searchGender != TYPE_GENDER.MAN) {
                    searchGender = TYPE_GENDER.MAN;
                    updateGenderUI();

                    refreshLayout.setRefreshing(true);
                    getLiveList(0, true);
                }
            }
        });

        tvWomen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (searchGender != TYPE_GENDER.WOMEN) {
                    searchGender = TYPE_GENDER.WOMEN;
                    updateGenderUI();

                    refreshLayout.setRefreshing(true);
                    getLiveList(0, true);
                }
            }
        });

        // Applies the initial gender and sort styling. This must come after the four text views
        // and both backgrounds have been found.
        updateGenderUI();
        updateSortUI();

        gvLive = rootView.findViewById(R.id.gv_live);
        arrLiveInfo = new ArrayList<>();
        // Like the strip, the grid adapter shares arrLiveInfo with this fragment. Replies add rows
        // to the same list object and then notify the adapter.
        adpLiveList = new LiveListAdapter(getActivity(), arrLiveInfo);
        gvLive.setAdapter(adpLiveList);

        gvLive.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Log.d("*****scroll****", "" + scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // load the next page once the last item is visible
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
                    // This check also runs for each scroll callback after the bottom is reached.
                    // Once a request is in flight, further callbacks return here until the
                    // recommendation reply clears the flag.
                    if (!flag_loading) {
                        // Example: after the first reply, mListPage is 1 and total_page is 3.
                        // Reaching the bottom asks for page 1, then page 2. After that reply,
                        // mListPage is 3, so nothing more loads until a fresh load resets paging.
                        if (mTotalPage > mListPage) {
                            getLiveList(mListPage, false);
                        }
                    }
                }
            }
        });
        gvLive.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Ignores taps while the grid is empty, so getItem is never asked for a missing
                // row.
                if (adpLiveList == null || adpLiveList.getCount() < 1)
                    return;

                LiveListInfo peerInfo = adpLiveList.getItem(position);

                // The dialog is added as a fragment into the activity's dl_content_bg container
                // under a fixed tag. It is not shown through a dialog's own show method.
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                PopupProfileDialog diag = new PopupProfileDialog();
                diag.peer_id = peerInfo.uid;
                diag.peer_profile_img_url = peerInfo.profile;
                diag.peer_nickname = peerInfo.nickname;
                diag.peer_sex = peerInfo.sex;
                diag.peer_age = peerInfo.age;
                diag.peer_index = peerInfo.index;
                diag.peer_confirm = peerInfo.img_confirm;
                diag.peer_distance = peerInfo.distance;
                diag.peer_content = peerInfo.content;
                // Live-list entries carry no location, so the dialog gets an empty one. The
                // strip's handler passes the entry's location instead.
                diag.peer_location = "";
                transaction.add(R.id.dl_content_bg, diag, "PopupProfileDialog");
                transaction.commit();
            }
        });

        // A pull-to-refresh starts a fresh load. The widget has already turned on its own spinner,
        // so this listener does not call setRefreshing.
        refreshLayout = rootView.findViewById(R.id.pull_refresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getLiveList(0, true);
            }
        });
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        setRegVideoAdapter();

        // The first load of page 0 with bNewLoad set. Its reply replaces the empty list and then
        // fetches the recommendations.
        getLiveList(0, true);

        return rootView;
    }

    /**
     * Becomes true at the first onResume and is never reset. From then on, each time the fragment
     * becomes visible a fresh load is triggered.
     */
    private boolean calledResume = false;
    @Override
    public void onResume() {
        super.onResume();
        calledResume = true;
    }

    /**
     * The calledResume guard keeps a visibility hint that arrives before the first onResume from
     * starting a load while the views may not exist yet.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && calledResume)
            getLiveList(0, true);
    }

    /**
     * Draws the two-state sort control. The left background with a bold connect label marks
     * CONNECT. Any other value gets the right background with a bold popularity label.
     */
    private void updateSortUI() {
        if (searchSort == TYPE_SORT.CONNECT) {
            llSortBg.setBackgroundResource(R.mipmap.btn02_l);
            tvConnect.setTextColor(getResources().getColor(R.color.color_rank));
            tvConnect.setTypeface(Typeface.DEFAULT_BOLD);

            tvPopularity.setTextColor(getResources().getColor(R.color.color_text));
            tvPopularity.setTypeface(Typeface.DEFAULT);
        } else {
            llSortBg.setBackgroundResource(R.mipmap.btn02_r);
            tvConnect.setTextColor(getResources().getColor(R.color.color_text));
            tvConnect.setTypeface(Typeface.DEFAULT);

            tvPopularity.setTextColor(getResources().getColor(R.color.color_rank));
            tvPopularity.setTypeface(Typeface.DEFAULT_BOLD);
        }
    }

    /**
     * Mirrors updateSortUI. WOMEN takes the left background, and any other value takes the right
     * one with the man label bold.
     */
    private void updateGenderUI() {
        if (searchGender == TYPE_GENDER.WOMEN) {
            llGenderBg.setBackgroundResource(R.mipmap.btn02_l);
            tvWomen.setTextColor(getResources().getColor(R.color.color_rank));
            tvWomen.setTypeface(Typeface.DEFAULT_BOLD);

            tvMan.setTextColor(getResources().getColor(R.color.color_text));
            tvMan.setTypeface(Typeface.DEFAULT);
        } else {
            llGenderBg.setBackgroundResource(R.mipmap.btn02_r);
            tvWomen.setTextColor(getResources().getColor(R.color.color_text));
            tvWomen.setTypeface(Typeface.DEFAULT);

            tvMan.setTextColor(getResources().getColor(R.color.color_rank));
            tvMan.setTypeface(Typeface.DEFAULT_BOLD);
        }
    }

    /**
     * Refills the recommendation strip for the current gender filter. It is only called at the end
     * of a live-list reply on the UI thread, and its reply is what clears flag_loading.
     */
    private void getRecomList() {
        // Called from the reply of the latest live-list request, so this is that request's count.
        final int request = mRequest;
        // This endpoint takes a one-letter code, "f" for WOMEN and "m" otherwise, unlike the
        // labels getLiveList sends.
        String search_gender = (searchGender == TYPE_GENDER.WOMEN) ? "f" : "m";
        HttpService httpService = new HttpService(getActivity());
        httpService.getRecomList(search_gender, new CustomCallback() {
            @Override
            public void onResponseResult(boolean bSucc, final String res) {
                // The reply can arrive after the fragment has left its activity. In that case
                // nothing is scheduled, and the views are left alone.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Drops the reply if a newer live-list request started after this one was
                        // sent. That newer load will fetch its own recommendations, and its reply
                        // will clear flag_loading.
                        if (request != mRequest) return;
                        if (bSucc) {
                            // The strip is emptied as soon as the request succeeds. If the body is
                            // not success or fails to parse, the strip is left empty, not showing
                            // the old entries.
                            arrRecomInfo.clear();

                            try {
                                JSONObject jobjRoot = new JSONObject(res);
                                // A reply whose result is not "success" leaves the list empty
                                // without a toast. A missing key or malformed JSON throws and
                                // shows the exception message instead.
                                if ("success".equals(jobjRoot.getString("result"))) {

                                    JSONArray jAry = new JSONArray(jobjRoot.getString("rankingList"));

                                    for (int i = 0; i < jAry.length(); ++i) {
                                        JSONObject jobjData = jAry.getJSONObject(i);

                                        RecomListInfo userInfo = new RecomListInfo();
                                        userInfo.uid = jobjData.getString("id");
                                        userInfo.sex = jobjData.getString("sex");
                                        userInfo.state_video = jobjData.getString("statevideo");
                                        userInfo.img_confirm = jobjData.getString("img_confirm");
                                        userInfo.nickname = jobjData.getString("nickname");
                                        userInfo.age = jobjData.getString("age");
                                        userInfo.profile = jobjData.getString("pro_img_url");
                                        // The rank is the position in the reply counted from 1.
                                        // The first entry gets 1 and the fifth gets 5.
                                        userInfo.ranking_num = i + 1;
                                        userInfo.latitude = jobjData.getString("latitude");
                                        userInfo.longitude = jobjData.getString("longitude");
                                        userInfo.content = jobjData.getString("profile_msg");
                                        userInfo.index = jobjData.getString("ind");
                                        userInfo.location = jobjData.getString("location");

                                        // In a non-debuggable build, an entry whose allow_video is
                                        // "n" has its state_video forced to "1". In a debuggable
                                        // build, the server's statevideo is kept as sent.
                                        if (!Utils.isDebuggable(getActivity())) {
                                            String str_allow_video = jobjData.getString("allow_video");
                                            if (!TextUtils.isEmpty(str_allow_video) && str_allow_video.equals("n"))
                                                userInfo.state_video = "1";
                                        }

                                        arrRecomInfo.add(userInfo);
                                    }
                                }
                            } catch (JSONException e) {
                                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                            }

                            // Scrolls back to the start before notifying, so a refilled strip
                            // always shows its first entry.
                            svRecom.scrollToPosition(0);
                            adpRecomList.notifyDataSetChanged();
                        } else {
                            // On failure, the old entries stay in the strip and the
                            // connection-failure text is shown with "1" appended.
                            Toast.makeText(getActivity(), getResources().getString(R.string.fail_to_connect) + "1", Toast.LENGTH_SHORT).show();
                        }

                        // Runs on success and on failure, so paging unlocks once the
                        // recommendation request has answered either way.
                        flag_loading = false;
                    }
                });
            }
        });
    }

    /**
     * Starts a live-list request for the given page index: a fresh load passes 0 and the scroll
     * handler passes mListPage. bNewLoad, once the response succeeds, replaces the
     * list instead of appending to it and resets paging.
     */
    private void getLiveList(int page, Boolean bNewLoad) {
        // Page loads asked for while a request is in flight are dropped. A fresh load (refresh,
        // filter change) always goes, and the replies of the request it replaced are dropped.
        if (flag_loading && !bNewLoad) return;
        // This flag is cleared only in getRecomList's response. It stays set across both requests,
        // so a second page load cannot start until the recommendation list has also returned.
        flag_loading = true;
        // Capturing the incremented counter means a later call, even another page load, makes this
        // reply stale.
        final int request = ++mRequest;

        // A fresh load jumps the grid back to its first row right away, before the reply, while
        // the old rows are still showing.
        if (bNewLoad) {
            gvLive.setSelection(0);
        }

        HttpService httpService = new HttpService(getActivity());

        String userSex = MyApplication.getUserSex();
        String userLongitude = MyApplication.getUserLongitude();
        String userLatitude = MyApplication.getUserLatitude();
        String userLocation = MyApplication.getUserLocation();
        String userCity1 = MyApplication.getUserCity1();
        String userCity2 = MyApplication.getUserCity2();
        String str_zone_code = "all";
        String strPage = Integer.toString(page);
        // The gender and sort sent here are the server's own text labels, chosen from searchGender
        // and searchSort. The zone code and zone label are fixed, and the argument 1 is passed
        // unchanged on every call.
        String search_gender = (searchGender == TYPE_GENDER.MAN) ? "남자" : "여자";
        String str_zone = "전세계";
        String sort = (searchSort == TYPE_SORT.CONNECT) ? "접속순" : "인기순";

        httpService.getLiveList(userSex, userLongitude, userLatitude, userLocation, userCity1, userCity2, str_zone_code, strPage, 1, search_gender, str_zone, sort, new CustomCallback() {
            @Override
            public void onResponseResult(boolean bSucc, final String res) {
                // Same guard as in getRecomList. If the fragment is detached, the reply is dropped
                // and flag_loading stays set.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A stale reply returns before stopping the spinner and before fetching
                        // recommendations. The newer request owns both of those.
                        if (request != mRequest) return;
                        // The spinner stops for every current reply, whether it succeeded, failed
                        // or failed to parse.
                        refreshLayout.setRefreshing(false);

                        if (bSucc) {
                            try {
                                JSONObject jobjRoot = new JSONObject(res);
                                if ("success".equals(jobjRoot.getString("result"))) {

                                    // The old rows are cleared, and paging restarts, only on a
                                    // successful response. If a fresh load fails, the previous rows
                                    // stay visible with their page count.
                                    if (bNewLoad) {
                                        arrLiveInfo.clear();
                                        mListPage = 0;
                                    }

                                    // total_page is read before the rows are parsed. A non-numeric
                                    // value throws NumberFormatException, which the JSONException
                                    // catch below does not handle.
                                    mTotalPage = Integer.parseInt(jobjRoot.getString("total_page"));
                                    JSONArray jAry = new JSONArray(jobjRoot.getString("boardList"));

                                    for (int i = 0; i < jAry.length(); ++i) {
                                        JSONObject jobjData = jAry.getJSONObject(i);

                                        LiveListInfo userInfo = new LiveListInfo();
                                        userInfo.uid = jobjData.getString("id");
                                        userInfo.sex = jobjData.getString("sex");
                                        userInfo.nickname = jobjData.getString("nickname");
                                        userInfo.age = jobjData.getString("age");
                                        userInfo.index = jobjData.getString("ind");
                                        userInfo.profile = jobjData.getString("profile_img_url");
                                        userInfo.content = jobjData.getString("profile_msg");
                                        userInfo.state_video = jobjData.getString("statevideo");
                                        userInfo.img_confirm = jobjData.getString("img_confirm");

                                        if (!Utils.isDebuggable(getActivity())) {
                                            String str_allow_video = jobjData.getString("allow_video");
                                            if (!TextUtils.isEmpty(str_allow_video) && str_allow_video.equals("n"))
                                                userInfo.state_video = "1";
                                        }

                                        arrLiveInfo.add(userInfo);
                                    }

                                    // The page counter grows only after every row of the page has
                                    // been added. A parse error partway through leaves some rows
                                    // added but the counter unchanged, so that page is asked for
                                    // again later.
                                    mListPage++;
                                    adpLiveList.notifyDataSetChanged();
                                }
                            } catch (JSONException e) {
                                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                        // Recommendations are fetched after every current reply, even a failed or
                        // unparsed one, because that reply is the only place flag_loading is
                        // cleared.
                        getRecomList();
                    }
                });
            }
        });
    }

    /**
     * Opens the profile dialog for a strip entry, the same way the grid's item handler does. It
     * has no empty-list guard and passes the entry's own location.
     */
    @Override
    public void onItemClick(View view, int position) {
        RecomListInfo peerInfo = adpRecomList.getItem(position);

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        PopupProfileDialog diag = new PopupProfileDialog();
        diag.peer_id = peerInfo.uid;
        diag.peer_profile_img_url = peerInfo.profile;
        diag.peer_nickname = peerInfo.nickname;
        diag.peer_sex = peerInfo.sex;
        diag.peer_age = peerInfo.age;
        diag.peer_index = peerInfo.index;
        diag.peer_confirm = peerInfo.img_confirm;
        diag.peer_distance = peerInfo.distance;
        diag.peer_content = peerInfo.content;
        diag.peer_location = peerInfo.location;
        transaction.add(R.id.dl_content_bg, diag, "PopupProfileDialog");
        transaction.commit();
    }


    private void setRegVideoAdapter() {
    }
}
