/*
 * Shows either the friend list or the block list, chosen by the "type" intent extra, and loads
 * further pages from HttpService as the list is scrolled to its end. getFriendList is the only
 * loader. flag_loading keeps one page request in flight at a time, mListPage counts the pages
 * loaded so far, and mTotalPage comes from the server. Each row's buttons do one of three things:
 * open a profile popup, start a chat through MainActivity, or delete the row. A friend row is
 * deleted through deleteFriend and a block row through clearBlockFriend. On a successful delete
 * the adapter drops that row and the empty-state view is refreshed. Every network callback
 * switches to the UI thread before touching views or adapter state.
 */
package com.valronix.day.app.more;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valronix.day.app.base.BaseActivity;
import com.valronix.day.app.common.Utils;
import com.valronix.day.app.dlg.PopupProfileDialog;
import com.valronix.day.app.home.MainActivity;
import com.valronix.day.app.http.CustomCallback;
import com.valronix.day.app.http.HttpService;
import com.valronix.day.app.model.FriendListInfo;
import com.valronix.day.app.more.adapter.FriendListAdapter;
import com.valronix.day.cam.MyApplication;
import com.valronix.day.cam.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendListActivity extends BaseActivity {

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no live
     * instance exists.
     */
    private static FriendListActivity instance;

    private FriendListAdapter mAdapter;
    private ListView mList;

    private LinearLayout llyFriendListEmpty;

    private LinearLayout llyBlockListEmpty;

    /**
     * Sent unchanged as the condition of every page request; nothing in this class changes it.
     */
    private String mCondition = "ireg";

    /**
     * "friend" selects the friend-list title and empty view; any other value is treated as the
     * block list. The intent must carry this extra, because a null value makes the mType.equals
     * calls throw.
     */
    String mType;

    /**
     * mListPage is the next page index to request: it starts at 0 and rises after each successful
     * page. mTotalPage starts at 1, so the scroll check allows page 0 before the server reports a
     * real total.
     */
    int mListPage = 0;
    int mTotalPage = 1;

    /**
     * True from the moment getFriendList sends a request until its callback finishes on the UI
     * thread.
     */
    private Boolean flag_loading = false;

    /**
     * Passed to the adapter through setModify; only the block list turns it off.
     */
    boolean isModify = false;


    public static FriendListActivity getInstance(){
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_list);
        instance = this;

        mType = getIntent().getStringExtra("type");


        TextView tv_title = findViewById(R.id.tv_title);

        llyFriendListEmpty = findViewById(R.id.lly_friend_list_empty);
        llyBlockListEmpty = findViewById(R.id.lly_block_list_empty);

        mList = findViewById(R.id.list);

        mList.setDividerHeight(3);

        isModify = true;
        // One listener serves every clickable view in the rows. Each view carries its row position
        // as its tag, and the switch picks the action by view id.
        mAdapter = new FriendListAdapter(this, "" , mType, new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // The adapter must tag each view with an Integer position; the cast unboxes it.
                final int position = (int)v.getTag();
                final FriendListInfo item = ((FriendListInfo)mAdapter.getItem(position));
                switch (v.getId())
                {
                    // Copies the row into a profile popup added to dl_content_bg under the tag
                    // "PopupProfileDialog", so onBackPressed can later find and remove it.
                    case R.id.rl_video_req:

                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        PopupProfileDialog dialog_profile = new PopupProfileDialog();
                        dialog_profile.peer_id = item.getUserid();
                        dialog_profile.peer_profile_img_url = item.getProfileImgUrl();
                        dialog_profile.peer_nickname = item.getNickName();
                        dialog_profile.peer_sex = item.getSex();
                        dialog_profile.peer_age = item.getAge();
                        dialog_profile.peer_index = item.getIndex();
                        dialog_profile.peer_confirm = item.getImgConfirm();
                        dialog_profile.peer_distance = item.getDistance();
                        dialog_profile.peer_content = item.getProfileMsg();
                        dialog_profile.peer_location = item.getLocation();

                        ft.add(R.id.dl_content_bg, dialog_profile, "PopupProfileDialog");
                        ft.commit();

                        break;

                    case R.id.iv_delete:

                        // Block rows are cleared by their index through clearBlockFriend. Any
                        // other type deletes the friend by user id.
                        if ("block".equals(mType))
                            clearBlockFriend(position);
                        else {
                            showLoading();
                            HttpService ms = new HttpService(FriendListActivity.this);
                            ms.deleteFriend(MyApplication.GetUserID(FriendListActivity.this), item.getUserid(), new CustomCallback() {
                                @Override
                                public void onResponseResult(final boolean isSuccess, final String res) {
                                    // The callback may arrive off the main thread, so all view and
                                    // adapter work is posted to the UI thread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            closeLoading();
                                            if (isSuccess) {
                                                try {
                                                    JSONObject resultObject = new JSONObject(res);
                                                    if ("success".equals(resultObject.getString("result"))) {
                                                        Toast.makeText(FriendListActivity.this, getResources().getString(R.string.delete_friend), Toast.LENGTH_SHORT).show();

                                                        // Removes the row at the position captured when it
                                                        // was clicked, then refreshes the list and the
                                                        // empty-state view.
                                                        mAdapter.removeListItem(position);
                                                        mAdapter.notifyDataSetChanged();
                                                        ShowNoDataMsg(mAdapter.getCount());
                                                    }
                                                } catch (JSONException e) {
                                                    Toast.makeText(FriendListActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                                }
                                            } else {
                                                Toast.makeText(FriendListActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });

                                }
                            });
                        }
                        break;

                    case R.id.rl_msg_write:

                        // Chat is refused when the row's sex string equals the current user's sex
                        // string.
                        if(MyApplication.getUserSex().equals(item.getSex())) {

                            Toast.makeText(FriendListActivity.this, getResources().getString(R.string.same_sex_msg_stop), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Latitude and longitude are parsed from text with Double.valueOf, so a
                        // null or non-numeric value throws before the chat starts.
                        String distance = Utils.
                                getDistanceDiff(FriendListActivity.this,
                                        Double.valueOf(item.getLatitude()),
                                        Double.valueOf(item.getLongitude()));

                        // Relies on MainActivity.getInstance() returning the live main activity.
                        MainActivity.getInstance().talkButtonClick(FriendListActivity.this,
                                item.getUserid(),item.getNickName(),item.getSex(),item.getAge(),item.getProfileImgUrl(),item.getImgConfirm(),distance);

                        break;
                }
            }
        });

        mList.setAdapter(mAdapter);

        // Load the next page when the list is scrolled to the end
        mList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Fires when the last visible item is the last item and pages remain. For example,
                // with 20 items, the first visible at 12 and 8 visible, 12+8 equals 20, so page 1
                // is requested if mListPage is 1 and mTotalPage is 3. The totalItemCount guard
                // stops an empty list, where 0+0 equals 0, from triggering.
                if(totalItemCount>0 && (firstVisibleItem + visibleItemCount) == totalItemCount && mTotalPage > mListPage) {
                    // onScroll fires many times while scrolling; this check, together with the
                    // same guard inside getFriendList, keeps it to one request at a time.
                    if(!flag_loading)
                        getFriendList(mCondition, mListPage, false);
                }
            }
        });


        findViewById(R.id.rl_back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // Any type other than "friend" gets the block title and turns off modify mode on the
        // adapter.
        if(mType.equals("friend")) {
            tv_title.setText(getResources().getString(R.string.friend_list));
        }
        else {
            tv_title.setText(getResources().getString(R.string.block_list));
            isModify = false;
            mAdapter.setModify(isModify);

            mAdapter.notifyDataSetChanged();
        }

        // The first load passes true, which resets paging and clears old rows once the response
        // succeeds.
        getFriendList(mCondition, mListPage,true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the reference stops getInstance from handing out a destroyed activity.
        instance = null;

    }

    /**
     * Each back press closes one dialog: MsgSendDialog first, then PopupProfileDialog. The
     * activity closes only when neither is showing.
     */
    @Override
    public void onBackPressed() {

        FragmentManager fm = getSupportFragmentManager();
        Fragment dlgfragment = fm.findFragmentByTag("MsgSendDialog");

        if(dlgfragment != null) {
            closeDialog("MsgSendDialog");
            return;
        }

        dlgfragment = fm.findFragmentByTag("PopupProfileDialog");

        if(dlgfragment != null) {
            closeDialog("PopupProfileDialog");
            return;
        }

        super.onBackPressed();
    }

    private void closeDialog(String tag){

        // Callers check that a fragment with this tag exists before calling.
        Fragment dlgfragment = getSupportFragmentManager().findFragmentByTag(tag);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.remove(dlgfragment);
        ft.commit();
    }


    /**
     * The page number is sent as text. A call made while a request is in flight returns at once.
     */
    private void getFriendList(String condition, int page,Boolean bNewLoad){

        if(flag_loading)
            return;
        flag_loading = true;
        // A new load resets mListPage to 0 and scrolls to the top, but the request below still
        // sends the page argument as given.
        if(bNewLoad) {
            mListPage = 0;
            mList.setSelection(0);
        }

        showLoading();
        HttpService ms = new HttpService(this);
        ms.getFriendList(MyApplication.GetUserID(this), condition, Integer.toString(page), mType, new CustomCallback() {
            @Override
            public void onResponseResult(final boolean isSuccess, final String res) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeLoading();
                        if (isSuccess) {
                            try {
                                JSONObject resultObject = new JSONObject(res);
                                if ("success".equals(resultObject.getString("result"))) {

                                    // Old rows are cleared only after the new first page succeeds,
                                    // so a failed refresh keeps the current list on screen.
                                    if(bNewLoad)
                                        mAdapter.removeListItem();

                                    // A non-numeric total_page throws NumberFormatException, which
                                    // is not a JSONException and so reaches the generic catch,
                                    // closing the screen.
                                    mTotalPage = Integer.parseInt(resultObject.getString("total_page"));

                                    // The friendList value is handed to the adapter as its raw
                                    // string.
                                    mAdapter.addListItem(resultObject.getString("friendList"));

                                    ShowNoDataMsg(mAdapter.getCount());
                                    mAdapter.notifyDataSetChanged();
                                    // The page counter advances only on success, so a failed page
                                    // is requested again on the next scroll to the end.
                                    mListPage++;
                                }
                            } catch (JSONException e) {
                                Toast.makeText(FriendListActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }catch (Exception e){

                                // Any failure other than a JSON one, such as a bad total_page,
                                // finishes the activity.
                                finish();
                            }
                        } else {
                            Toast.makeText(FriendListActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                        }
                        // Reset after every outcome inside run, so a later scroll can load again.
                        flag_loading = false;
                    }
                });

            }
        });
    }

    /**
     * A block is identified by the row's index, not its user id. The row is removed at position
     * only after success.
     */
    public void clearBlockFriend(int position) {
        // The row is read now for its index, before the request is sent.
        final FriendListInfo item = ((FriendListInfo)mAdapter.getItem(position));

        showLoading();
        HttpService ms = new HttpService(this);
        ms.clearBlockFriend(item.getIndex(), new CustomCallback() {
            @Override
            public void onResponseResult(final boolean isSuccess, final String res) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeLoading();
                        if (isSuccess) {
                            try {
                                JSONObject resultObject = new JSONObject(res);
                                if ("success".equals(resultObject.getString("result"))) {
                                    Toast.makeText(FriendListActivity.this, getResources().getString(R.string.delete_block), Toast.LENGTH_SHORT).show();
                                    mAdapter.removeListItem(position);
                                    mAdapter.notifyDataSetChanged();
                                    ShowNoDataMsg(mAdapter.getCount());
                                }
                            } catch (JSONException e) {
                                Toast.makeText(FriendListActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(FriendListActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }
        });
    }

    /**
     * When the count is 0, shows the empty view that matches mType; otherwise hides that view with
     * INVISIBLE, which keeps its layout space. Only the view for the current type is touched.
     */
    private void ShowNoDataMsg(int cnt){

        if(cnt == 0){
            if(mType.equals("friend")) {
                llyFriendListEmpty.setVisibility(View.VISIBLE);
            }
            else
                llyBlockListEmpty.setVisibility(View.VISIBLE);
        }
        else{
            if(mType.equals("friend"))
                llyFriendListEmpty.setVisibility(View.INVISIBLE);
            else
                llyBlockListEmpty.setVisibility(View.INVISIBLE);
        }

    }
}
