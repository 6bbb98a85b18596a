/*
 * A full-screen dialog that shows another user's profile card and lets the current user send them
 * a message. The caller sets the public fields, onCreateDialog builds an untitled, white,
 * full-screen window, and onCreateView binds the fields to the layout and wires the write and
 * cancel buttons. Writing validates the text, stores it as a draft in MyApplication, shows the
 * host's loading indicator and posts the text through HttpService. The reply is handled on the UI
 * thread, which updates the user's points and closes the dialog on success or on a block. The host
 * activity must be a BaseActivity, since the loading calls cast getActivity() to it.
 */
package com.valronix.day.app.dlg;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valronix.day.app.base.BaseActivity;
import com.valronix.day.app.common.Utils;
import com.valronix.day.app.http.CustomCallback;
import com.valronix.day.app.http.HttpService;
import com.valronix.day.cam.MyApplication;
import com.valronix.day.cam.R;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers fill the public fields before showing. targetSex must be non-null, or onCreateView closes
 * the dialog.
 */
public class MsgSendDialog extends AppCompatDialogFragment {
    /**
     * Recipient ID passed to sendMsg.
     */
    public String targetId;
    /**
     * Compared with "f" to pick the gender styling and with the user's own sex to refuse same-sex
     * messages.
     */
    public String targetSex;
    public String targetProfile;
    public String targetProfileConfirm;
    /**
     * Shown exactly as given; no formatting happens here.
     */
    public String distanceFromMe;
    public String targetAge;
    public String targetNickName;
    public String needPoint;
    /**
     * Message box that onCreateView assigns and onClickWrite reads.
     */
    private EditText etTalk;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The empty RelativeLayout only gives the window content to size; DialogFragment later
        // sets the view from onCreateView as the dialog's content.
        RelativeLayout root = new RelativeLayout(getActivity());
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // requestWindowFeature must run before setContentView, which is why the title is removed
        // here.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(root);
        // Called after setContentView so the window fills the screen instead of wrapping its
        // content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_msg_send, container, false);
        // The public fields are not saved, so a dialog the system recreates (e.g. after a rotation)
        // comes back without them and closes.
        if (targetSex == null) {
            dismiss();
            return view;
        }
        // Tapping the card outside the inputs hides the keyboard.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.hideSoftKeyboard(getActivity());
            }
        });
        TextView tvNickname = view.findViewById(R.id.tv_nickname);
        TextView tvAge = view.findViewById(R.id.tv_age);
        TextView tvDistance = view.findViewById(R.id.tv_distance);
        ImageView ivImage = view.findViewById(R.id.iv_image);
        ImageView ivGender = view.findViewById(R.id.iv_gender);

        TextView tvNeedPoint = view.findViewById(R.id.tv_NeedPoint);
        tvNeedPoint.setText(needPoint + getResources().getString(R.string.point));
        TextView tvMyPoint = view.findViewById(R.id.tv_MyPoint);
        tvMyPoint.setText(MyApplication.getUserPoint() + getResources().getString(R.string.point));

        tvNickname.setText(targetNickName);
        tvAge.setText(targetAge);

        // Only "f" gets the women's icon and colour; any other value gets the men's styling.
        if (targetSex.equals("f")) {
            ivGender.setImageResource(R.mipmap.ic_user_gender_w);
            tvAge.setTextColor(getActivity().getResources().getColor(R.color.color_women));
        } else {
            ivGender.setImageResource(R.mipmap.ic_user_gender_m);
            tvAge.setTextColor(getActivity().getResources().getColor(R.color.color_man));
        }

        tvDistance.setText(distanceFromMe);

        // Empty shows the default image, and a photo under review (confirm "0") shows ic_review.
        // Anything else is loaded as a URI, with the default image as placeholder.
        if (TextUtils.isEmpty(targetProfile)) {
            ivImage.setImageResource(R.mipmap.ic_profile_default);
        } else {
            if ("0".equals(targetProfileConfirm)) {
                ivImage.setImageResource(R.mipmap.ic_review);
            } else {
                Picasso.get().load(Uri.parse(targetProfile)).fit().placeholder(R.mipmap.ic_profile_default).into(ivImage);
            }
        }

        etTalk = view.findViewById(R.id.et_talk);
        // Restores the last saved draft, which onClickWrite stores before each send and never
        // clears.
        etTalk.setText(MyApplication.getTalkSave());
        view.findViewById(R.id.tv_write).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickWrite();
            }
        });

        view.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickCancel();
            }
        });
        return view;
    }

    private void onClickCancel() {
        dismiss();
    }

    /**
     * Checks run in order, and the first failure shows a toast and stops: same sex as the user, an
     * empty box, text that is empty after trimming and removing newlines, then any blocked word.
     * For example, "  \n " trims to empty, and "hi\nthere" is sent as "hithere".
     */
    private void onClickWrite() {
        if (MyApplication.getUserSex().equals(targetSex)) {
            Toast.makeText(getActivity(), getResources().getString(R.string.same_sex_msg_stop), Toast.LENGTH_SHORT).show();
            return;
        }

        if (etTalk.length() == 0) {
            Toast.makeText(getActivity(), getResources().getString(R.string.input_content), Toast.LENGTH_SHORT).show();
            return;
        }
        String strMsg = etTalk.getText().toString().trim();
        strMsg = strMsg.replaceAll("\n", "");

        if (strMsg.length() == 0) {
            Toast.makeText(getActivity(), getResources().getString(R.string.input_content), Toast.LENGTH_SHORT).show();
            return;
        }

        // Matching is a plain case-sensitive substring test, so a blocked word inside a longer
        // word also rejects the message.
        String[] forbiddenWord = getResources().getStringArray(R.array.block_word);

        for (int i = 0; i < forbiddenWord.length; i ++)
            if (strMsg.contains(forbiddenWord[i])) {
                Toast.makeText(getContext(), getResources().getString(R.string.include_block_word), Toast.LENGTH_SHORT).show();
                return;
            }

        // Saved before the request so the text survives a failed send and reappears the next time
        // the dialog opens.
        MyApplication.setTalkSave(strMsg);
        ((BaseActivity)getActivity()).showLoading();
        HttpService httpService = new HttpService(getActivity());
        httpService.sendMsg(MyApplication.GetUserID(getActivity()), targetId, strMsg, new CustomCallback() {
            @Override
            public void onResponseResult(boolean successful, final String data) {
                // The callback may arrive after the fragment has left its activity, so the null
                // check avoids posting to a missing activity. isAdded is checked again on the UI
                // thread because detaching can happen in between.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isAdded()) return;
                        ((BaseActivity)getActivity()).closeLoading();
                        // When the request fails, only the loading indicator is closed and the
                        // dialog stays open.
                        if(successful) {
                            try {
                                JSONObject jsonData = new JSONObject(data);
                                // "success" stores the reply's "point" value as the user's points
                                // and closes; "userblock" closes with a notice; any other result
                                // keeps the dialog open so the user can retry.
                                if("success".equals(jsonData.getString("result"))) {
                                    MyApplication.setUserPoint(jsonData.getString("point"));
                                    Toast.makeText(getActivity(), getResources().getString(R.string.send_msg_connect_chatroom), Toast.LENGTH_SHORT).show();
                                    dismiss();
                                }
                                else if("userblock".equals(jsonData.getString("result"))) {
                                    Toast.makeText(getActivity(), getResources().getString(R.string.stop_message_by_block), Toast.LENGTH_SHORT).show();
                                    dismiss();
                                }
                                else
                                    Toast.makeText(getActivity(), R.string.msg_write_fail, Toast.LENGTH_SHORT).show();
                            } catch (JSONException e) {
                                // A malformed reply or a missing key shows the parser's message
                                // instead.
                                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
            }
        });
    }
}
