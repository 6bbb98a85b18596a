/*
 * Shows another user's profile, first from the intent extras and then completed by a review-list
 * request to the server. onCreate reads the extras, loadLayout finds the views and sets up the
 * popup menu, and getInfo fills the shared peer fields and review list that
 * addReviewListItemLayout draws. The popup menu leads to block, report or add-friend requests,
 * each sent through HttpService with the result passed back to the UI thread and shown as a toast.
 * The message and video-call buttons add dialog fragments under tags, so the back key can remove
 * them first.
 */
package com.valronix.day.app.home;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valronix.day.app.base.BaseActivity;
import com.valronix.day.app.dlg.MsgSendDialog;
import com.valronix.day.app.dlg.PopupProfileDialog;
import com.valronix.day.app.dlg.ProfilePopupMenu;
import com.valronix.day.app.dlg.ReportDialog;
import com.valronix.day.app.http.CustomCallback;
import com.valronix.day.app.http.HttpService;
import com.valronix.day.app.model.ReviewListInfo;
import com.valronix.day.cam.Common;
import com.valronix.day.cam.MyApplication;
import com.valronix.day.cam.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Static handle to the live screen, set in onCreate and cleared in onDestroy, so getInstance
     * returns null once the screen is gone.
     */
    private static ProfileActivity instance = null;
    public static ProfileActivity getInstance(){
        return instance;
    }
    private ProfilePopupMenu popupMenu ;
    private TextView tv_nickname_age, tv_distance, tv_state_message, tv_video_call_point, tv_video_call_score, tv_act_time;
    private ImageView iv_profile;
    private LinearLayout ll_recent_review_area;
    /**
     * peer_id through peer_sex and peer_age come from intent extras; peer_content, peer_before and
     * peer_all_score stay null until getInfo's response sets them.
     */
    private String peer_id;
    private String peer_profile_img_url;
    private String peer_profile_img_confirm;
    private String peer_nickname;
    private String peer_sex;
    private String peer_content;
    private String peer_before;
    private String peer_all_score;
    private String peer_age;

    /**
     * Reviews parsed from the latest getInfo response; the handler clears the list before parsing,
     * so a repeated response replaces entries instead of appending them.
     */
    private ArrayList<ReviewListInfo> reviewListInfos = new ArrayList<ReviewListInfo>();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        instance = this;
        Intent intent = getIntent();
        peer_id = intent.getStringExtra("peer_id");
        peer_profile_img_url = intent.getStringExtra("profile_img_url");
        peer_profile_img_confirm = intent.getStringExtra("confirm");
        peer_nickname = intent.getStringExtra("nickname");
        peer_sex = intent.getStringExtra("sex");
        peer_age = intent.getStringExtra("age");
        // loadLayout must run before getInfo, because the response handler writes into the text
        // views and review container that loadLayout looks up.
        loadLayout();
        getInfo();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }
    @Override
    public void onBackPressed() {
        // Back first closes an open message dialog, then an open profile dialog, and leaves the
        // screen only when neither tagged fragment is present.
        if (getSupportFragmentManager().findFragmentByTag("MsgSendDialog") != null){
            closeDialog("MsgSendDialog");
            return;
        }
        if (getSupportFragmentManager().findFragmentByTag("PopupProfileDialog") != null){
            closeDialog("PopupProfileDialog");
            return;
        }
        super.onBackPressed();
    }
    /**
     * Removes the fragment added under the given tag; onBackPressed calls it only after
     * findFragmentByTag has returned a fragment for that tag.
     */
    private void closeDialog(String tag) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.remove(fragment);
        transaction.commit();
    }
    private void loadLayout() {
        popupMenu = new ProfilePopupMenu(this);
        // Menu choices: block asks for confirmation, report fills the shared Common report fields
        // and opens the report dialog, and every other item adds the peer as a friend.
        popupMenu.setOnItemClickListener(new ProfilePopupMenu.OnItemClickListener() {
            @Override
            public void onClick(ProfilePopupMenu.MENUITEM item) {
                if(item == ProfilePopupMenu.MENUITEM.block){
                    cmdUserBlock(MyApplication.GetUserID(ProfileActivity.this), peer_id);
                }else if(item == ProfilePopupMenu.MENUITEM.report){
                    // insertChatReport reads these Common fields later, so they must be set before
                    // the dialog opens; room id PROFILE, zero seconds and mode profile mark a
                    // report sent from this screen.
                    Common.vc_reviewer_id = MyApplication.GetUserID(ProfileActivity.this);
                    Common.vc_reviewer_nickname = MyApplication.getUserNickName();
                    Common.vc_reviewer_sex = MyApplication.getUserSex();
                    Common.vc_peer_id = peer_id;
                    Common.vc_peer_nickname = peer_nickname;
                    Common.vc_peer_sex = peer_sex;
                    Common.vc_room_id = "PROFILE";
                    Common.vc_seconds = "0";
                    Common.vc_mode = "profile";
                    showReportDlg(ProfileActivity.this);
                }else{
                    addFriend();
                }
            }
        });
        findViewById(R.id.rl_back).setOnClickListener(this);
        findViewById(R.id.fl_message).setOnClickListener(this);
        findViewById(R.id.fl_more).setOnClickListener(this);
        findViewById(R.id.bn_video_call).setOnClickListener(this);
        iv_profile = findViewById(R.id.iv_profile);
        tv_nickname_age = findViewById(R.id.tv_nickname_age);
        tv_act_time = findViewById(R.id.tv_act_time);
        tv_distance = findViewById(R.id.tv_distance);
        tv_state_message = findViewById(R.id.tv_state_message);
        tv_video_call_point = findViewById(R.id.tv_video_call_point);
        tv_video_call_score = findViewById(R.id.tv_video_call_score);
        // With no URL the default picture is shown; with confirm "0" the review image is shown;
        // any other confirm value loads the URL with Picasso, cropped to fit, with the default
        // picture shown while it loads.
        if(TextUtils.isEmpty(peer_profile_img_url)){
            iv_profile.setImageResource(R.mipmap.ic_profile_default);
        }else{
            if(peer_profile_img_confirm.equals("0")){
                iv_profile.setImageResource(R.mipmap.ic_review);
            }else{
                Picasso.get().load(Uri.parse(peer_profile_img_url)).fit().centerCrop().placeholder(R.mipmap.ic_profile_default).into(iv_profile);
            }
        }
        tv_nickname_age.setText(peer_nickname + ", " + peer_age);
        // peer_content is still null at this point, so the state message starts empty; getInfo
        // calls updateUserInfoUI again once the server's msg arrives.
        updateUserInfoUI();
        // The review container is looked up here, before getInfo's response can call
        // addReviewListItemLayout.
        ll_recent_review_area = findViewById(R.id.ll_recent_review_area);

    }

    /**
     * Inflates one row per stored review into the review area, each with the default picture and a
     * masked title in place of the reviewer's name and image.
     */
    private void addReviewListItemLayout(){
        for(int i = 0; i < reviewListInfos.size(); i++){
            if(i > 20) break;        //최대 21개까지만 표시
            ReviewListInfo item = reviewListInfos.get(i);
            View reviewItemLayout = View.inflate(this, R.layout.item_review_list, null);
            ll_recent_review_area.addView(reviewItemLayout);
            ((ImageView) reviewItemLayout.findViewById(R.id.iv_profile)).setImageResource(R.mipmap.ic_profile_default);
            ((TextView) reviewItemLayout.findViewById(R.id.tv_title)).setText("*****");
            if(TextUtils.isEmpty(item.review)){
                reviewItemLayout.findViewById(R.id.tv_content).setVisibility(View.GONE);
            }else{
                reviewItemLayout.findViewById(R.id.tv_content).setVisibility(View.VISIBLE);
                ((TextView) reviewItemLayout.findViewById(R.id.tv_content)).setText(item.review);
            }
            // seconds is a whole number of seconds split into minutes and seconds; for example 125
            // gives 2 and 5 and prints as 02:05.
            int sec = Integer.parseInt(item.seconds);
            int min = sec / 60;
            sec = sec % 60;
            ((TextView) reviewItemLayout.findViewById(R.id.tv_time)).setText(String.format("%02d:%02d", min, sec));
            ((TextView) reviewItemLayout.findViewById(R.id.tv_before)).setText(item.before_time);
            ((RatingBar) reviewItemLayout.findViewById(R.id.rtb_value)).setRating(item.star);
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.rl_back:
                finish();
                break;
            case R.id.fl_message:
                showMsgSendDlg();
                break;
            case R.id.fl_more:
                // The popup menu opens only when the viewed peer is not the signed-in user, so
                // users cannot block, report or befriend themselves from here.
                if (!MyApplication.GetUserID(this).equals(peer_id)){
                    popupMenu.showLocation(R.id.fl_more);
                }
                break;
            case R.id.bn_video_call:
                showProfileDlg();
                break;
        }
    }

    /**
     * Distance is set to the unknown string on every call; only the state message depends on
     * server data.
     */
    private void updateUserInfoUI(){
        tv_state_message.setText(peer_content);
        tv_distance.setText(R.string.unknown);
    }
    /**
     * Adds the profile popup into dl_content_bg under the tag that onBackPressed looks for;
     * peer_index is passed empty, and peer_content holds whatever getInfo has set so far.
     */
    private void showProfileDlg() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        PopupProfileDialog dlg = new PopupProfileDialog();
        dlg.peer_id = peer_id;
        dlg.peer_profile_img_url = peer_profile_img_url;
        dlg.peer_nickname = peer_nickname;
        dlg.peer_sex = peer_sex;
        dlg.peer_age = peer_age;
        dlg.peer_index = "";
        dlg.peer_confirm = peer_profile_img_confirm;
        dlg.peer_content = peer_content;
        transaction.add(R.id.dl_content_bg, dlg, "PopupProfileDialog");
        transaction.commit();
    }
    private void showMsgSendDlg() {
        // Messaging a peer of the same sex is refused with a toast before any dialog is created.
        if (MyApplication.getUserSex().equals(peer_sex)){
            Toast.makeText(this, getResources().getString(R.string.same_sex_msg_stop), Toast.LENGTH_SHORT).show();
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        MsgSendDialog dlg = new MsgSendDialog();
        dlg.targetId = peer_id;
        dlg.targetNickName = peer_nickname;
        dlg.targetSex = peer_sex;
        dlg.targetAge = peer_age;
        // needPoint passes the app-wide message price into the dialog.
        dlg.needPoint = MyApplication.getMsgPrice();

        dlg.targetProfile = peer_profile_img_url;
        dlg.targetProfileConfirm = peer_profile_img_confirm;
        transaction.add(R.id.dl_content_bg, dlg, "MsgSendDialog");
        transaction.commit();
    }

    /**
     * Requests the peer's review list behind a loading indicator. Parsing runs inside
     * runOnUiThread because the handler writes to views.
     */
    private void getInfo(){
        showLoading();
        HttpService httpService = new HttpService(this);
        httpService.getReviewList(peer_id, new CustomCallback() {
            @Override
            public void onResponseResult(final boolean isSuccess, String res) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeLoading();
                        if (isSuccess) {
                            try {
                                reviewListInfos.clear();
                                JSONObject jObject = new JSONObject(res);
                                // Every reviewList entry needs all seven keys; a missing key makes
                                // getString throw JSONException, which skips the rest of the parse
                                // and shows the toast below.
                                JSONArray array = jObject.getJSONArray("reviewList");
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject item = array.getJSONObject(i);
                                    ReviewListInfo reviewListInfo = new ReviewListInfo();
                                    reviewListInfo.uid = item.getString("id");
                                    reviewListInfo.name = item.getString("nickname");
                                    reviewListInfo.profile = item.getString("pro_img_url");
                                    // stars arrives as a string and is parsed to a float for the
                                    // RatingBar.
                                    reviewListInfo.star = Float.parseFloat(item.getString("stars"));
                                    reviewListInfo.review = item.getString("review");
                                    reviewListInfo.seconds = item.getString("seconds");
                                    reviewListInfo.before_time = item.getString("wdate");
                                    reviewListInfos.add(reviewListInfo);
                                }
                                peer_content = jObject.getString("msg");
                                peer_before = jObject.getString("before");
                                peer_all_score = jObject.getString("all_score");
                                tv_video_call_point.setText(jObject.getString("avg"));
                                // Only peers whose sex is "f" show the total score and the review
                                // list; other peers show a masked score and no review rows.
                                if(peer_sex.equals("f")){
                                    tv_video_call_score.setText(peer_all_score);
                                }else{
                                    tv_video_call_score.setText("*****");
                                }
                                // An empty or whitespace-only before value falls back to the
                                // unknown string.
                                if (peer_before != null && peer_before.trim().length() >= 1) {
                                    tv_act_time.setText(peer_before);
                                }else{
                                    tv_act_time.setText(R.string.unknown);
                                }
                                // Runs again now that peer_content holds the server's msg value,
                                // so the state message appears.
                                updateUserInfoUI();
                                if(peer_sex.equals("f"))
                                    addReviewListItemLayout();
                            } catch (JSONException e) {
                                // A parse failure shows the exception message; fields assigned
                                // before the failure keep their new values.
                                Toast.makeText(ProfileActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }else{
                            Toast.makeText(ProfileActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
    /**
     * Opens the report dialog. On report, a null or empty report text is replaced with an empty
     * string before insertChatReport sends the Common fields. Cancel does nothing.
     */
    public void showReportDlg(final Context context) {
        final ReportDialog reportDlg = new ReportDialog(context, new ReportDialog.ReportDialogListener() {
            @Override
            public void onReport(ReportDialog dlg) {
                if (Common.vc_review_content == null || Common.vc_review_content.length() < 1){
                    Common.vc_review_content = "";
                }
                insertChatReport(context);
                dlg.dismiss();
            }

            @Override
            public void onCancel() {
            }
        });
        reportDlg.show();
    }
    /**
     * Sends the report from the Common fields set by the menu handler; any result other than
     * success is shown as the toast text.
     */
    private void insertChatReport(final Context context) {
        showLoading();
        HttpService httpService = new HttpService(context);
        httpService.insertChatReport(Common.vc_reviewer_id, Common.vc_reviewer_nickname, Common.vc_reviewer_sex,
                Common.vc_peer_id, Common.vc_peer_nickname, Common.vc_peer_sex,
                Common.vc_review_content, Common.vc_review_star,
                Common.vc_room_id, Common.vc_seconds, Common.vc_mode, new CustomCallback() {
                    @Override
                    public void onResponseResult(final boolean isSuccess, String res) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                closeLoading();
                                if (isSuccess) {
                                    try {
                                        JSONObject jObject = new JSONObject(res);
                                        if ("success".equals(jObject.getString("result"))){
                                            Toast.makeText(context, R.string.report_success, Toast.LENGTH_SHORT).show();
                                        }else{
                                            Toast.makeText(context, jObject.getString("result"), Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (JSONException e) {
                                        Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                }else{
                                    Toast.makeText(context, R.string.fail_to_connect, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                });
    }
    private void cmdUserBlock(final String myUserID, final String peerUserID){
        // Only the positive button calls addBlockUser, with ishidden false so the loading
        // indicator and result toasts appear.
        AlertDialog alertDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(getResources().getString(R.string.alarm))
                .setMessage(getResources().getString(R.string.ask_block_user))
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                addBlockUser(myUserID, peerUserID, false);
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })

                .show();
    }
    /**
     * When ishidden is true, the loading indicator is skipped and the callback returns before any
     * UI work, so the block is sent silently; this screen passes false.
     */
    private void addBlockUser(final String myUserId, String peerUserId, final boolean ishidden){
        if(!ishidden)
            showLoading();
        HttpService httpService = new HttpService(this);
        httpService.addBlockFriend(myUserId, peerUserId, new CustomCallback() {
            @Override
            public void onResponseResult(final boolean isSuccess, String res) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(ishidden)
                            return;
                        closeLoading();
                        if (isSuccess) {
                            try {
                                JSONObject jObject = new JSONObject(res);
                                if ("success".equals(jObject.getString("result"))){
                                    // Only a success result shows a toast; any other result value
                                    // shows nothing.
                                    Toast.makeText(ProfileActivity.this, R.string.added_to_block, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                Toast.makeText(ProfileActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }else{
                            Toast.makeText(ProfileActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
    /**
     * Adds the peer as a friend of the signed-in user; any result other than success is reported
     * as already registered.
     */
    private void addFriend() {
        showLoading();
        HttpService httpService = new HttpService(this);
        httpService.addFriend(MyApplication.GetUserID(this), peer_id, new CustomCallback() {
            @Override
            public void onResponseResult(final boolean isSuccess, String res) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        closeLoading();
                        if (isSuccess) {
                            try {
                                JSONObject jObject = new JSONObject(res);
                                if ("success".equals(jObject.getString("result"))) {
                                    Toast.makeText(ProfileActivity.this, getResources().getString(R.string.success_reg_friend), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(ProfileActivity.this, getResources().getString(R.string.already_reg_friend), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                Toast.makeText(ProfileActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(ProfileActivity.this, getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
}
