/*
 * Lets the user write a talk post and submit it along with their profile and location data. The
 * field is prefilled with the text saved by the previous attempt. onClickWrite then runs, in
 * order, a ten-second wait since the last accepted post, an empty check, newline removal and a
 * block-word filter. It saves the cleaned text as the draft and sends it with writeTalk. On a
 * "success" result the callback stamps MyApplication.mLastTalkTime, broadcasts
 * ACT_UPDATE_TALK_LIST and dismisses; on "limit" it shows the server's message. The host activity
 * must be a BaseActivity for the loading indicator.
 */
package com.valronix.day.app.dlg;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.valronix.day.app.base.BaseActivity;
import com.valronix.day.app.common.Utils;
import com.valronix.day.app.http.CustomCallback;
import com.valronix.day.app.http.HttpService;
import com.valronix.day.cam.Common;
import com.valronix.day.cam.MyApplication;
import com.valronix.day.cam.R;

import org.json.JSONException;
import org.json.JSONObject;

public class TalkWriteDialog extends AppCompatDialogFragment {
    private EditText etTalk;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RelativeLayout container = new RelativeLayout(getActivity());
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // Must come before setContentView, as Android requires for window features.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(container);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_talk_write, container, false);

        // Tapping outside the field hides the soft keyboard.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideSoftKeyboard(getActivity());
            }
        });

        etTalk = view.findViewById(R.id.et_talk);
        // Restores the last text saved by onClickWrite, which already has its newlines stripped.
        etTalk.setText(MyApplication.getTalkSave());

        view.findViewById(R.id.tv_write).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {   onClickWrite();    }
        });

        view.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {   onClickCancel();    }
        });
        return view;
    }

    private void onClickWrite() {
        // 마지막 작성 후 10초가 지나야 다시 작성 가능
        long diffStartTime= (System.currentTimeMillis() - MyApplication.mLastTalkTime) / 1000;
        long secTalkOnOff = 10;
        // mLastTalkTime moves forward only on a successful post, so failed or rejected attempts
        // don't restart the wait.
        if (diffStartTime < secTalkOnOff) {
            Toast toast = Toast.makeText(getActivity(), (secTalkOnOff - diffStartTime) + getResources().getString(R.string.register_after_sec), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.show();
            return;
        }

        // 내용을 입력하지 않는 경우
        if (etTalk.length() == 0)	{
            Toast.makeText(getContext(), getResources().getString(R.string.input_content), Toast.LENGTH_SHORT).show();
            return;
        }

        String content = etTalk.getText().toString().trim();
        // Newlines are removed before both the block-word check and sending, so a blocked word
        // split across two lines is still caught.
        String contents = content.replaceAll("\n","");
        if(contents.length() == 0) {
            Toast.makeText(getContext(), getResources().getString(R.string.input_content), Toast.LENGTH_SHORT).show();
            return;
        }

        // 비속어 차단
        String []notAllowedContents = getResources().getStringArray(R.array.block_word);
        for (int i=0; i<notAllowedContents.length; i++)   {
            // A plain, case-sensitive substring match, so a block word that appears inside a
            // longer word also rejects the text.
            if (contents.contains(notAllowedContents[i]))   {
                Toast.makeText(getContext(), getResources().getString(R.string.include_block_word), Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Saved as the draft before the request, so the text survives a failed or limited post and
        // is shown again the next time the dialog opens.
        MyApplication.setTalkSave(contents);

        String userId = MyApplication.GetUserID(getContext());
        String nickName = MyApplication.getUserNickName();
        String sex = MyApplication.getUserSex();
        String age = MyApplication.getUserAge();
        String lon = MyApplication.getUserLongitude();
        String lat = MyApplication.getUserLatitude();
        String location = MyApplication.getUserLocation();
        String city1 = MyApplication.getUserCity1();
        String city2 = MyApplication.getUserCity2();

        ((BaseActivity)getActivity()).showLoading();

        (new HttpService(getActivity()))
                .writeTalk(userId, "", "", nickName, sex, age, lon, lat, location, city1, city2, contents, new CustomCallback() {
                    @Override
                    public void onResponseResult(final boolean state, final String result) {
                        // Drops a response that arrives after the fragment has left its activity.
                        if (getActivity() == null) return;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the UI thread, because the fragment can be
                                // detached before the posted Runnable runs.
                                if (!isAdded()) return;
                                ((BaseActivity)getActivity()).closeLoading();
                                // When state is false the indicator closes, but nothing is shown
                                // and the dialog stays open.
                                if (state)	{
                                    try {
                                        JSONObject jsonObject = new JSONObject(result);
                                        if ("success".equals(jsonObject.getString("result")))	{
                                            // The wait restarts only here, on an accepted post.
                                            MyApplication.mLastTalkTime = System.currentTimeMillis();

                                            Intent intent = new Intent(Common.ACT_UPDATE_TALK_LIST);
                                            // Limits delivery to receivers registered at runtime;
                                            // receivers declared in the manifest don't get it.
                                            intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                                            getActivity().sendBroadcast(intent);

                                            dismiss();
                                        }
                                        else if ("limit".equals(jsonObject.getString("result")))	{
                                            // A "limit" result shows the server's own "msg" text
                                            // and keeps the dialog open for another attempt.
                                            Toast.makeText(getActivity(), jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                                        }else   {
                                            // Any other result shows a generic failure message and
                                            // keeps the dialog open.
                                            Toast.makeText(getActivity(), R.string.talk_write_fail, Toast.LENGTH_SHORT).show();
                                        }
                                    }   catch (JSONException e)	{
                                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        });
                    }
                });
    }

    private void onClickCancel() {
        dismiss();
    }
}
