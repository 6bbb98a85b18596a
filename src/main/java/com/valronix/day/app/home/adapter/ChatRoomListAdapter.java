/*
 * Builds the chat room list from a JSON array of room objects and shows each room as a row. The
 * constructor and addListItem turn the JSON into ChatRoomListInfo entries in mItems. getView reads
 * an entry by position to fill a recycled or newly inflated row, and read clears one room's unread
 * count and refreshes the list. Rows for the peer ids "admin" and "adminchat" get the launcher
 * icon, a fixed name and no gender, age or distance. The profile image view carries its row
 * position as a tag and forwards taps to the listener passed in, so the caller can find the tapped
 * room through getItem.
 */
package com.valronix.day.app.home.adapter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valronix.day.app.common.Utils;
import com.valronix.day.app.model.ChatRoomListInfo;
import com.valronix.day.cam.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatRoomListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Rows in display order; the position given to getView, getItem and read indexes straight into
     * this list.
     */
    private List<ChatRoomListInfo> mItems = new ArrayList<>();
    private Activity activity;
    private View.OnClickListener btnClickListener;

    public ChatRoomListAdapter(Activity activity, String strData, View.OnClickListener clickListener) {
        this.activity = activity;
        this.btnClickListener = clickListener;
        if (!strData.equals("")) {
            addListItem(strData);
        }
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Appends and never replaces: each call adds one entry per array element after the existing
     * ones. Every listed key must be present, because getString throws on a missing key. The catch
     * below then ends the loop, and entries parsed before that element stay in the list. All
     * values, numbers included, are kept as text.
     */
    public void addListItem(String strData) {
        try {
            JSONArray array = new JSONArray(strData);
            for (int i = 0; i < array.length(); ++i) {
                JSONObject json = array.getJSONObject(i);
                ChatRoomListInfo info = new ChatRoomListInfo(
                        json.getString("id"),
                        json.getString("peer_id"),
                        json.getString("kind"),
                        json.getString("peer_nickname"),
                        json.getString("peer_sex"),
                        json.getString("peer_age"),
                        json.getString("peer_location"),
                        json.getString("peer_profile_img_url"),
                        json.getString("content"),
                        json.getString("wtime"),
                        json.getString("read_count"),
                        json.getString("before"),
                        json.getString("ulike"),
                        json.getString("admin_noread"),
                        json.getString("is_friend"),
                        json.getString("img_confirm"),
                        json.getString("latitude"),
                        json.getString("longitude"),
                        json.getString("type")
                );
                mItems.add(info);
            }
        } catch (JSONException e) {
        }
    }

    /**
     * This does not refresh the view; the list redraws only after notifyDataSetChanged.
     */
    public void removeAllItem() {
        mItems.removeAll(mItems);
    }

    /**
     * Removes by equality with an entry, such as one returned by getItem, not by position.
     */
    public void removeItem(Object item) {
        mItems.remove(item);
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
        // The position doubles as the id, so ids shift when items are removed.
        return position;
    }

    /**
     * Setting the count to "0" is what makes getView hide the unread badge for that row. The
     * "admin" room's badge shows admin_noread instead, so this call leaves that badge unchanged.
     */
    public void read(int nPos){
        ChatRoomListInfo info = mItems.get(nPos);
        info.setReadCount("0");
        mItems.set(nPos, info);
        this.notifyDataSetChanged();
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so each view below is set in every branch; otherwise a reused row
        // would keep the previous room's badge, icons or visibility.
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.item_chat_room_list, null);
        }

        TextView tvNickName = view.findViewById(R.id.tv_nickname);
        TextView tvContent = view.findViewById(R.id.tv_msg);
        ImageView ivIcon = view.findViewById(R.id.iv_profile);
        ImageView ivSex = view.findViewById(R.id.iv_gender);
        ImageView ivMsgType = view.findViewById(R.id.iv_msg_type);
        TextView tvReadCount = view.findViewById(R.id.tv_unread_count);
        TextView tvAge = view.findViewById(R.id.tv_age);
        TextView tvBefore = view.findViewById(R.id.tv_before_time);
        TextView tvDistance = view.findViewById(R.id.tv_distance);
        ImageView ivLocation = view.findViewById(R.id.iv_location);
        // The tag lets the shared click listener recover the row position from the tapped view.
        ivIcon.setTag(position);
        ivIcon.setOnClickListener(btnClickListener);

        ChatRoomListInfo info = mItems.get(position);
        tvNickName.setText(info.getPeerNickName());
        tvContent.setText(info.getMemoContent());
        tvAge.setText(info.getPeerAge());
        tvBefore.setText(info.getBefore());

        // distance stays null when coordinates are missing or not numeric, and that shows the
        // unknown label below.
        String distance = null;
        if (info.getLatitude() != null && info.getLongitude() != null) {
            // A JSON null read through getString arrives as the text "null", so it is filtered out
            // along with empty text. Any other non-numeric text also shows the unknown distance.
            if (!info.getLatitude().equals("null") && !info.getLongitude().equals("null") && info.getLatitude().length() >= 1 && info.getLongitude().length() >= 1) {
                try {
                    distance = Utils.getDistanceDiff(activity, Double.valueOf(info.getLatitude()), Double.valueOf(info.getLongitude()));
                } catch (NumberFormatException ignore) {
                }
            }
        }

        if (distance == null || distance.length() < 1) {
            tvDistance.setText(activity.getResources().getString(R.string.unknown));
        } else {
            tvDistance.setText(distance);
        }

        // Any value other than "f" gets the male icon and colour.
        if ("f".equals(info.getPeerSex())) {
            ivSex.setImageResource(R.mipmap.ic_user_gender_w);
            tvAge.setTextColor(activity.getResources().getColor(R.color.color_women));
        } else {
            ivSex.setImageResource(R.mipmap.ic_user_gender_m);
            tvAge.setTextColor(activity.getResources().getColor(R.color.color_man));
        }

        //작은 사진
        Picasso.get().cancelRequest(ivIcon);
        // The Picasso request is cancelled just above so that an image requested for this row's
        // previous position cannot land on it after recycling.
        if (info.getPeerId().equals("admin")) {
            ivIcon.setImageResource(R.mipmap.ic_launcher);
            tvNickName.setText("=알림=");
        } else if (info.getPeerId().equals("adminchat")) {
            ivIcon.setImageResource(R.mipmap.ic_launcher);
            tvNickName.setText("관리자(1:1)");
        } else if (!"".equals(info.getPeerProfileImgUrl())) {
            // Only an img_confirm of "1" loads the remote image; any other value shows the review
            // icon.
            if (info.getImgConfirm().equals("1")) {
                Picasso.get().load(Uri.parse(info.getPeerProfileImgUrl())).fit().placeholder(R.mipmap.ic_profile_default).into(ivIcon);
            } else {
                ivIcon.setImageResource(R.mipmap.ic_review);
            }
        } else {
            ivIcon.setImageResource(R.mipmap.ic_profile_default);
        }

        // Admin rooms get the admin icon here, but the type checks below still override it; for
        // example, an "admin" room whose type is "photo" ends up with the picture icon.
        if (info.getPeerId().equals("admin") || info.getPeerId().equals("adminchat")) {
            ivSex.setVisibility(View.GONE);
            tvAge.setVisibility(View.GONE);
            ivMsgType.setImageResource(R.mipmap.ic_chat_admin);
            ivLocation.setVisibility(View.GONE);
            tvDistance.setVisibility(View.GONE);
        } else {
            ivSex.setVisibility(View.VISIBLE);
            tvAge.setVisibility(View.VISIBLE);
            ivMsgType.setImageResource(R.mipmap.ic_chat_text);
            ivLocation.setVisibility(View.VISIBLE);
            tvDistance.setVisibility(View.VISIBLE);
        }

        // Types not listed keep the icon set just above: text for users, admin for the two admin
        // ids.
        if (info.getType().equals("video") || info.getType().equals("ask_video")) {
            ivMsgType.setImageResource(R.mipmap.ic_chat_cam);
        }else if(info.getType().equals("audio") || info.getType().equals("ask_audio")){
            ivMsgType.setImageResource(R.mipmap.ic_chat_voice);
        }else if(info.getType().equals("gift_send") || info.getType().equals("balloon_send")){
            ivMsgType.setImageResource(R.mipmap.ic_chat_gift);
        }else if(info.getType().equals("photo")){
            ivMsgType.setImageResource(R.mipmap.ic_chat_picture);
        }

        // Only "0" hides the badge; any other text is shown as is. INVISIBLE keeps the badge's
        // space so the row layout does not shift.
        if (info.getPeerId().equals("admin")){
            if (!"0".equals(info.getAdminNoRead())) {
                tvReadCount.setVisibility(View.VISIBLE);
                tvReadCount.setText(info.getAdminNoRead());
            } else {
                tvReadCount.setVisibility(View.INVISIBLE);
            }
        }else {
            if (!"0".equals(info.getReadCount())) {
                tvReadCount.setVisibility(View.VISIBLE);
                tvReadCount.setText(info.getReadCount());
            } else {
                tvReadCount.setVisibility(View.INVISIBLE);
            }
        }
        return view;
    }
}
