/*
 * Lets the user pick one of six gift amounts for a peer and send it, then posts a chat record and
 * a push notice. The caller sets the peer_* fields before showing the dialog. onCreateView labels
 * the peer, fills six buttons from the colon-separated list in MyApplication.getBalloonList, shows
 * the balance and preselects the first button. selectedIndex, shared by onClickCheckBalloon and
 * sendBalloonGift, picks which list entry is sent. Sending runs as a chain of three requests,
 * balloonProc, then sendChat, then sendFCM, and each one starts only after the previous one
 * succeeds.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valronix.day.app.home.ChatRoomDetailActivity;
import com.valronix.day.app.http.CustomCallback;
import com.valronix.day.app.http.HttpService;
import com.valronix.day.cam.Common;
import com.valronix.day.cam.MyApplication;
import com.valronix.day.cam.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SendBalloonDialog extends AppCompatDialogFragment {
    private TextView tvNicknameAge;

    /**
     * Holds the button number from 1 to 6, which maps to list entry selectedIndex - 1. It starts
     * at 1 and is set back to 1 whenever the view is built.
     */
    private int selectedIndex = 1;      // 1~6에서 하나의 수치 선택
    private TextView tvBalloon1, tvBalloon2, tvBalloon3, tvBalloon4, tvBalloon5, tvBalloon6;

    // 피상대자 정보
    public String peer_nickname     =   "";
    public String peer_age          =   "";
    /**
     * Any value other than "f" gets the male colour and label.
     */
    public String peer_gender       =   "f";
    /**
     * Empty means there is no peer, and onCreateView then closes the dialog at once.
     */
    public String peer_id           =   "";

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        RelativeLayout container = new RelativeLayout(getActivity());
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // Must come before setContentView, because Android refuses window features once content is
        // set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(container);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_send_balloon, container, false);
        // The public fields are not saved, so a dialog the system recreates (e.g. after a rotation)
        // comes back without its peer and closes.
        if ("".equals(peer_id)) {
            dismiss();
            return view;
        }

        tvNicknameAge = view.findViewById(R.id.tv_nickname_age);
        // For nickname "Mina", age "25" and gender "f", the label reads "Mina(여25)" in the women's
        // colour.
        if (peer_gender.equals("f"))    {
            tvNicknameAge.setTextColor(getResources().getColor(R.color.color_women));
            tvNicknameAge.setText(peer_nickname + "(여" + peer_age + ")");
        }   else    {
            tvNicknameAge.setTextColor(getResources().getColor(R.color.color_man));
            tvNicknameAge.setText(peer_nickname + "(남" + peer_age + ")");
        }

        tvBalloon1 = view.findViewById(R.id.tv_balloon1);
        tvBalloon1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)     {  onClickCheckBalloon(1);  }
        });
        tvBalloon2 = view.findViewById(R.id.tv_balloon2);
        tvBalloon2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)     {  onClickCheckBalloon(2);  }
        });
        tvBalloon3 = view.findViewById(R.id.tv_balloon3);
        tvBalloon3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)     {  onClickCheckBalloon(3);  }
        });
        tvBalloon4 = view.findViewById(R.id.tv_balloon4);
        tvBalloon4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)     {  onClickCheckBalloon(4);  }
        });
        tvBalloon5 = view.findViewById(R.id.tv_balloon5);
        tvBalloon5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)     {  onClickCheckBalloon(5);  }
        });
        tvBalloon6 = view.findViewById(R.id.tv_balloon6);
        tvBalloon6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)     {  onClickCheckBalloon(6);  }
        });

        // The list must hold at least six colon-separated entries, one per button. Each entry is
        // put into the send_gift_count format string, and the same split is done again at send
        // time.
        String []balloonList = MyApplication.getBalloonList().split(":");
        tvBalloon1.setText(String.format(getResources().getString(R.string.send_gift_count), balloonList[0]));
        tvBalloon2.setText(String.format(getResources().getString(R.string.send_gift_count), balloonList[1]));
        tvBalloon3.setText(String.format(getResources().getString(R.string.send_gift_count), balloonList[2]));
        tvBalloon4.setText(String.format(getResources().getString(R.string.send_gift_count), balloonList[3]));
        tvBalloon5.setText(String.format(getResources().getString(R.string.send_gift_count), balloonList[4]));
        tvBalloon6.setText(String.format(getResources().getString(R.string.send_gift_count), balloonList[5]));

        // 잔액 얻기
        String []pointList = MyApplication.getBalloonPoint().split(":");
        TextView tvPoint = view.findViewById(R.id.tv_point);
        // Only the first colon-separated field of the point string is shown, followed by "P".
        tvPoint.setText(pointList[0] + "P");

        view.findViewById(R.id.tv_send_gift).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {   onClickSendGift();  }
        });

        view.findViewById(R.id.fl_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {   onClickCancel();    }
        });

        // Preselects button 1, so a send made without any tap uses the first entry.
        onClickCheckBalloon(1);
        return view;
    }

    /**
     * Resets all six buttons to the plain look, then marks only the chosen one with the selected
     * state and the women's colour. An index outside 1 to 6 is still stored in selectedIndex but
     * leaves no button marked.
     */
    private void onClickCheckBalloon(int index)    {
        selectedIndex = index;

        tvBalloon1.setSelected(false);
        tvBalloon1.setTextColor(getResources().getColor(R.color.color_text));
        tvBalloon2.setSelected(false);
        tvBalloon2.setTextColor(getResources().getColor(R.color.color_text));
        tvBalloon3.setSelected(false);
        tvBalloon3.setTextColor(getResources().getColor(R.color.color_text));
        tvBalloon4.setSelected(false);
        tvBalloon4.setTextColor(getResources().getColor(R.color.color_text));
        tvBalloon5.setSelected(false);
        tvBalloon5.setTextColor(getResources().getColor(R.color.color_text));
        tvBalloon6.setSelected(false);
        tvBalloon6.setTextColor(getResources().getColor(R.color.color_text));

        switch (index)  {
            case 1:
                tvBalloon1.setSelected(true);
                tvBalloon1.setTextColor(getResources().getColor(R.color.color_women));
                break;
            case 2:
                tvBalloon2.setSelected(true);
                tvBalloon2.setTextColor(getResources().getColor(R.color.color_women));
                break;
            case 3:
                tvBalloon3.setSelected(true);
                tvBalloon3.setTextColor(getResources().getColor(R.color.color_women));
                break;
            case 4:
                tvBalloon4.setSelected(true);
                tvBalloon4.setTextColor(getResources().getColor(R.color.color_women));
                break;
            case 5:
                tvBalloon5.setSelected(true);
                tvBalloon5.setTextColor(getResources().getColor(R.color.color_women));
                break;
            case 6:
                tvBalloon6.setSelected(true);
                tvBalloon6.setTextColor(getResources().getColor(R.color.color_women));
                break;
            default:
                break;
        }
    }

    private void onClickSendGift()  {
        sendBalloonGift();
    }

    private void onClickCancel()    {
        dismiss();
    }

    private void sendBalloonGift()    {
        // Guards the array index below, since a value under 1 would point before the first list
        // entry.
        if (selectedIndex < 1)   return;
        String []balloonList = MyApplication.getBalloonList().split(":");
        // The list is read again here, so for selectedIndex 3 the count sent is balloonList[2] as
        // the list stands now, not the label drawn earlier.
        final String stars = balloonList[selectedIndex - 1];    // 풍선선물 개수

        (new HttpService(getActivity())).balloonProc("send", "balloon",
                MyApplication.GetUserID(getActivity()), peer_id, stars, new CustomCallback() {
            @Override
            public void onResponseResult(final boolean state, final String result) {
                // The response may arrive after the fragment has left its activity; with no
                // activity there is nothing to show, so the result is dropped.
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the UI thread, because the fragment can be detached
                        // between posting the Runnable and running it.
                        if (!isAdded()) return;
                        if (state)  {       // 풍선선물 요청 성공시
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                if ("success".equals(jsonObject.getString("result")))  {   // 풍선선물 성공시
                                    // On success the dialog stays open, and the chat and push
                                    // steps that follow decide when it closes.
                                    Toast.makeText(getActivity(), String.format(getResources().getString(R.string.send_balloon_send), stars), Toast.LENGTH_SHORT).show();

                                    sendGiftPointPush("balloon_send", stars);  // 선물 내역을 채팅 및 push로 전송
                                }   else    {
                                    // Any "result" other than "success" is reported as a lack of
                                    // points and closes the dialog.
                                    Toast.makeText(getActivity(), R.string.empty_my_point, Toast.LENGTH_SHORT).show();
                                    dismiss();
                                }
                            }   catch (JSONException e)  {
                                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                                dismiss();
                            }
                        } else  {           // 요청 실패시
                            Toast.makeText(getActivity(), getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
                            dismiss();
                        }
                    }
                });
            }
        });
    }

    /**
     * Records the gift as a chat message of the given kind whose text carries the count. On a
     * "success" result it passes the server's "msg" on to sendPushForBalloon; a failed request,
     * any other result or bad JSON ends in close().
     */
    private void sendGiftPointPush(String kind, final String stars)   {
        String content = "별풍선 " + stars + "개";

        (new HttpService(getActivity())).sendChat(MyApplication.GetUserID(getActivity()), peer_id, kind, "no", content, "", new CustomCallback() {
            @Override
            public void onResponseResult(boolean state, String result) {
                if (getActivity() == null) return;
                if (state)  {   // 전송성공시
                    try {
                        JSONObject jo = new JSONObject(result);
                        if ("success".equals(jo.getString("result")))    {
                            // The "msg" field decides in sendPushForBalloon whether a push is sent
                            // at all; "block" skips it and goes straight to close().
                            sendPushForBalloon(kind, jo.getString("msg"), stars);
                        }   else    {
                            close();
                        }
                    }   catch (JSONException e)   {
                        close();
                    }
                }   else    { close(); }
            }
        });
    }

    // 풍선선물 보내기 후에 진행해야 할 Push전송 호출
    private void sendPushForBalloon(String kind, String msg, final String stars)  {
        // Push전송에서 팅기지 않았으면 Push전송
        if (!"block".equals(msg))    {
            (new HttpService(getActivity()))
                    .sendFCM("point_working", MyApplication.getUserNickName(), MyApplication.GetUserID(getActivity()), kind, stars, peer_id, new CustomCallback() {
                        // The parsed push result changes nothing; every outcome falls through to
                        // close().
                        @Override
                        public void onResponseResult(boolean state, final String result) {
                            if (getActivity() == null) return;
                            if (state)  {   // Push전송성공시
                                try {
                                    JSONObject jo = new JSONObject(result);
                                    if ("success".equals(jo.getString("result")))    {

                                    }
                                }   catch (JSONException e)   {  }
                            }
                            // Reached on every path once an activity exists, so the dialog closes
                            // whatever the push request returned.
                            close();
                        }
                    });
        } else { close(); }
    }

    private void close() {
        // Inside ChatRoomDetailActivity the dialog does not dismiss itself here and broadcasts
        // ACT_SENT_BALLOON instead. FLAG_RECEIVER_REGISTERED_ONLY limits delivery to receivers
        // registered at runtime, not those declared in the manifest.
        if (getActivity().getClass().equals(ChatRoomDetailActivity.class))  {
            Intent intent = new Intent(Common.ACT_SENT_BALLOON);
            intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            getActivity().sendBroadcast(intent);
        }   else    {
            // In any other host activity the dialog simply dismisses.
            dismiss();
        }
    }
}
