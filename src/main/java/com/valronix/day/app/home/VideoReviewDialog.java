/*
 * Shows a post-call screen that rates or reports the other user, reading the call details from
 * static Common vc_ fields and sending them through HttpService. Submitting a review first stores
 * the typed text and rating in Common, then sends them only for calls of at least 60 seconds with
 * a rating of at least 1. Shorter calls get a warning and the screen closes. Reporting opens a
 * ReportDialog, whose confirm sends a report built from the same Common fields. Server replies are
 * handled on the UI thread: a review reply always closes the screen, while a report reply leaves
 * it open.
 */
package com.valronix.day.app.home;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import com.valronix.day.app.base.BaseActivity;
import com.valronix.day.app.common.Utils;
import com.valronix.day.app.dlg.ReportDialog;
import com.valronix.day.app.http.CustomCallback;
import com.valronix.day.app.http.HttpService;
import com.valronix.day.cam.Common;
import com.valronix.day.cam.R;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoReviewDialog extends BaseActivity implements View.OnClickListener {

    /**
     * instance holds this screen from onCreate to onDestroy, and getInstance returns null
     * otherwise.
     */
    private static VideoReviewDialog instance;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_popup_review);
        instance = this;
        findViewById(R.id.fl_close).setOnClickListener(this);
        findViewById(R.id.tv_review_other_user).setOnClickListener(this);
        // The content area has no case in onClick, so tapping it only triggers the keyboard hiding
        // that runs before the switch.
        findViewById(R.id.rl_dlg_content).setOnClickListener(this);
        findViewById(R.id.ll_report).setOnClickListener(this);

        etReview = findViewById(R.id.et_review);
        rtbValue = findViewById(R.id.rtb_value);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    private void onClickCancel() {
        finish();
    }

    @Override
    public void onClick(View v) {
        Utils.hideSoftKeyboard(this);
        switch (v.getId()) {
            case R.id.fl_close:
                onClickCancel();
                break;
            case R.id.tv_review_other_user:
                Common.vc_review_content = etReview.getText().toString();
                // Locale.US keeps a dot separator whatever the device locale, so a rating of 3.5
                // is stored as "3.5".
                Common.vc_review_star = String.format(java.util.Locale.US, "%.01f", rtbValue.getRating());
                if (Common.vc_review_content == null)
                    Common.vc_review_content = "";
                // vc_seconds must be a whole-number string. For example, "45" shows the one-minute
                // warning and closes the screen, while "75" with a rating of 0 shows the rating
                // prompt and keeps the screen open for another try.
                if (!TextUtils.isEmpty(Common.vc_seconds) && Integer.parseInt(Common.vc_seconds) >= 60) {
                    if (rtbValue.getRating() < 1) {
                        Toast.makeText(this, R.string.evaluation_dialog_msg, Toast.LENGTH_SHORT).show();
                    } else
                        insertChatReview(this);
                } else {
                    Toast.makeText(this, R.string.warning_one_minute, Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            case R.id.ll_report:
                showReportDlg(this);
                break;
        }
    }

    /**
     * showLoading stays up until the callback's closeLoading. The screen finishes after any reply:
     * success, a non-success result, a parse error or a connection failure.
     */
    private void insertChatReview(Context context) {
        showLoading();
        HttpService httpService = new HttpService(context);
        httpService.insertChatReview(Common.vc_reviewer_id,
                Common.vc_reviewer_nickname,
                Common.vc_peer_id,
                Common.vc_peer_nickname,
                Common.vc_review_content,
                Common.vc_review_star,
                Common.vc_room_id,
                Common.vc_seconds,
                Common.vc_mode,
                new CustomCallback() {
                    @Override
                    public void onResponseResult(boolean isSuccess, String res) {
                        // The callback may arrive off the main thread, so toasts, closeLoading and
                        // finish are posted to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                closeLoading();
                                if (isSuccess) {
                                    try {
                                        JSONObject object = new JSONObject(res);
                                        if ("success".equals(object.getString("result"))) {
                                            Toast.makeText(context, R.string.warning_review, Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (JSONException e) {
                                        Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                }else
                                    Toast.makeText(context, R.string.fail_to_connect, Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    }
                });
    }

    public void showReportDlg(final Context context) {
        ReportDialog reportDialog = new ReportDialog(context, new ReportDialog.ReportDialogListener() {
            @Override
            public void onReport(ReportDialog reportDialog) {
                // The report reuses whatever text and rating a review attempt last left in Common.
                // A missing or empty text is normalised to an empty string first.
                if (Common.vc_review_content == null || Common.vc_review_content.length() < 1)
                    Common.vc_review_content = "";
                insertChatReport(context);

                // The dialog is dismissed right after the request is started, without waiting for
                // the reply.
                reportDialog.dismiss();
            }

            @Override
            public void onCancel() {

            }
        });
        reportDialog.show();
    }

    private void insertChatReport(Context context) {
        showLoading();
        HttpService httpService = new HttpService(context);
        httpService.insertChatReport(Common.vc_reviewer_id,
                Common.vc_reviewer_nickname,
                Common.vc_reviewer_sex,
                Common.vc_peer_id,
                Common.vc_peer_nickname,
                Common.vc_peer_sex,
                Common.vc_review_content,
                Common.vc_review_star,
                Common.vc_room_id,
                Common.vc_seconds,
                Common.vc_mode,
                new CustomCallback() {
                    @Override
                    public void onResponseResult(boolean isSuccess, String res) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                closeLoading();
                                if (isSuccess) {
                                    try {
                                        JSONObject object = new JSONObject(res);
                                        // On a non-success reply, the server's result string
                                        // itself is shown to the user.
                                        if ("success".equals(object.getString("result"))) {
                                            Toast.makeText(context, R.string.report_success, Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(context, object.getString("result"), Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (JSONException e) {
                                        Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                }else
                                    Toast.makeText(context, R.string.fail_to_connect, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
    }

    /**
     * Sends the id and nickname to addBlockFriend, and the callback does nothing with the reply.
     */
    private void addBlockUser(String friend_id, String nickname) {
        HttpService service = new HttpService(this);
        service.addBlockFriend(friend_id, nickname, new CustomCallback() {
            @Override
            public void onResponseResult(boolean isSuccess, String res) {

            }
        });
    }

    public static VideoReviewDialog getInstance() {
        return instance;
    }

    /**
     * These views are looked up in onCreate and read only when a review is submitted.
     */
    EditText etReview;
    RatingBar rtbValue;
}
