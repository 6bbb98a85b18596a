/*
 * Shows either admin notices or events in one list, chosen by nType, which addListItem sets on
 * each call. addListItem replaces the rows with ChatContentListInfo entries built from a JSON
 * array. getView then inflates the notice or event layout for each row and attaches its tap
 * handling. A notice opens the URL written inside square brackets in its text. An event with
 * status "1" opens its target URL with encrypted user and app ids appended; other statuses only
 * show a toast.
 */
package com.valronix.day.app.home.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valronix.day.app.common.EncryptMgr;
import com.valronix.day.app.model.ChatContentListInfo;
import com.valronix.day.cam.MyApplication;
import com.valronix.day.cam.R;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<ChatContentListInfo> mItems = new ArrayList<>();
    private Activity activity;
    private View.OnClickListener btnClickListener;

    public int width = 0;
    /**
     * Decides both how addListItem parses and which layout getView uses; any value other than 0 is
     * treated as events.
     */
    public int nType = 0;   //0:공지사항, 1: 이벤트

    /**
     * strData is not parsed here; rows arrive only through addListItem.
     */
    public NoticeListAdapter(Activity activity, String strData, View.OnClickListener clickListener) {
        this.activity = activity;
        this.btnClickListener = clickListener;
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The array is parsed before the list is cleared, so malformed top-level JSON keeps the
     * previous rows. A missing key inside an element leaves only the rows built before it. The
     * view is not refreshed here.
     */
    public synchronized void addListItem(String strData, int nType) {
        this.nType = nType;
        try {
            if (nType == 0) {
                JSONArray array = new JSONArray(strData);
                mItems.clear();
                for (int i = 0; i < array.length(); ++i) {
                    JSONObject json = array.getJSONObject(i);
                    // Notice rows take only id, content and time from the JSON; the other slots
                    // are fixed or empty text.
                    ChatContentListInfo info = new ChatContentListInfo(json.getString("ind"), MyApplication.GetUserID(activity), "admin", "", "noti", "공지사항", "", "", json.getString("content"), "", "", json.getString("time"), "", "", "");
                    mItems.add(info);
                }
            } else {
                JSONArray array = new JSONArray(strData);
                mItems.clear();
                for (int i = 0; i < array.length(); ++i) {
                    JSONObject json = array.getJSONObject(i);
                    // Event rows put target_url in the slot that notices use for content, which is
                    // why getView reads the event link through getChatContent.
                    ChatContentListInfo info = new ChatContentListInfo(json.getString("ind"), MyApplication.GetUserID(activity), "admin", json.getString("status"), "event", "이벤트", "", "", json.getString("target_url"), "", json.getString("img_url"), json.getString("time"), "", "", "");
                    mItems.add(info);
                }
            }
        } catch (JSONException e) {
        }
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored; each call inflates a fresh row, so nothing carries over between
        // the two layouts.
        final ChatContentListInfo info = mItems.get(position);
        View view;
        if (nType == 0) {
            view = inflater.inflate(R.layout.item_notice_list, null);

            String content = info.getChatContent();
            TextView tv = view.findViewById(R.id.tv_content);
            // Highlight the bracketed link, if the notice has one
            int linkStart = TextUtils.isEmpty(content) ? -1 : content.indexOf("[");
            int linkEnd = TextUtils.isEmpty(content) ? -1 : content.indexOf("]");
            if(!TextUtils.isEmpty(content) && content.contains("http") && linkStart >= 0 && linkEnd > linkStart){
                SpannableStringBuilder builder = new SpannableStringBuilder(content);
                builder.setSpan(new ForegroundColorSpan(Color.parseColor("#5F00FF")), linkStart, linkEnd+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                tv.setText(builder);
            }else{
                tv.setText(content);
            }

            TextView tvTime = view.findViewById(R.id.tv_time);
            try {
                tvTime.setText(info.getDate());
            } catch (Exception e) {
            }
            view.findViewById(R.id.ll_notice).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Only text containing "[http" opens; the URL runs from just after that
                        // bracket to the first ']'. If there is no ']', substring throws and the
                        // catch makes the tap do nothing.
                        if(!TextUtils.isEmpty(info.getChatContent()) && info.getChatContent().contains("[http")) {
                            String url = info.getChatContent().substring(info.getChatContent().indexOf("[http") + 1, info.getChatContent().indexOf("]"));
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            activity.startActivity(intent);
                        }
                    }catch (Exception e){}
                }
            });
        } else {
            view = inflater.inflate(R.layout.item_event_list, null);
            RelativeLayout rl = view.findViewById(R.id.rl_mark);
            TextView mark = view.findViewById(R.id.tv_status);

            // Status "1" hides the overlay mark; "2" and every other value show it with different
            // labels, matching the tap handling below.
            if (info.getType().equals("1")) {
                rl.setVisibility(View.GONE);
                mark.setText("진 행 중");
            } else if(info.getType().equals("2")) {
                rl.setVisibility(View.VISIBLE);
                mark.setText("종 료 됨");
            }else{
                rl.setVisibility(View.VISIBLE);
                mark.setText("준 비 중");
            }

            ImageView iv = view.findViewById(R.id.iv_photo) ;
            Picasso.get().load(Uri.parse(info.getPhotoUrl())).fit().into(iv);
            view.findViewById(R.id.rl_item).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only status "1" with a link containing "http" opens a browser; the same
                    // status without such a link does nothing.
                    if (info.getType().equals("1")) {
                        if(!TextUtils.isEmpty(info.getChatContent()) && info.getChatContent().contains("http")){
                            try {
                                String user_id = URLEncoder.encode(EncryptMgr.encrypt(MyApplication.GetUserID(activity)), "UTF-8");
                                String app_id = URLEncoder.encode(EncryptMgr.encrypt("YOUR_APP_ID"), "UTF-8");
                                String unique_id = String.valueOf(System.currentTimeMillis());
                                // The parameters follow a '?'; smtp carries the current time in
                                // milliseconds, so each tap builds a different URL.
                                String url = info.getChatContent() + "?id=" + user_id + "&appid=" + app_id + "&smtp=" + unique_id;

                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                activity.startActivity(intent);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    }else if(info.getType().equals("2")){
                        Toast.makeText(activity, "이벤트 종료되었습니다.", Toast.LENGTH_LONG).show();
                    }else{
                        Toast.makeText(activity, "이벤트 준비중입니다.", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }


        return view;
    }
}
