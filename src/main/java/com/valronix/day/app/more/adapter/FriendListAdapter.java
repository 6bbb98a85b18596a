/*
 * Backs a list of people built from a JSON array, one row per entry with nickname, age, gender
 * icon, profile picture, and message and video areas. The constructor and addListItem parse JSON
 * into FriendListInfo objects held in mItems. getCount, getItem and getView read that list, and
 * removeListItem and setModify change it. Every clickable view in a row gets its position as tag
 * and the same btnClickListener, so the listener tells rows apart by the tag and actions by the
 * view. The type string decides whether the message and video areas appear.
 */
package com.valronix.day.app.more.adapter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valronix.day.app.model.FriendListInfo;
import com.valronix.day.cam.R;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class FriendListAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    public int width = 0;
    private Activity activity;
    private View.OnClickListener btnClickListener;
    /**
     * Positions passed to getItem, getView and removeListItem(int) index into this list directly,
     * so an out-of-range position throws IndexOutOfBoundsException.
     */
    private List<FriendListInfo> mItems = new ArrayList<>();
    /**
     * Compared with "block" in getView; any other value shows the message and video areas.
     */
    private String type;

    public FriendListAdapter(Activity context, String json, String type, View.OnClickListener btnClickListener) {
        super();
        this.activity = context;
        this.btnClickListener = btnClickListener;
        // An empty string starts the list with no rows. Parsing before the inflater is set works
        // because addListItem never uses it.
        if (!json.equals("")) {
            addListItem(json);
        }
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.type = type;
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

    /**
     * Appends rather than replaces, so callers clear with removeListItem() first and call
     * notifyDataSetChanged themselves. Each element needs all twelve keys; a missing key or bad
     * array ends the loop at that element, logging the error and keeping the rows already added.
     */
    public void addListItem(String json) {
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {

                JSONObject obj;
                obj = array.getJSONObject(i);

                FriendListInfo info;

                info = new FriendListInfo(obj.getString("ind"),
                        obj.getString("id"),
                        obj.getString("nickname"),
                        obj.getString("age"),
                        obj.getString("sex"),
                        obj.getString("location"),
                        obj.getString("profile_msg"),
                        obj.getString("profile_img_url"),
                        obj.getString("statevideo"),
                        obj.getString("img_confirm"),
                        obj.getString("latitude"),
                        obj.getString("longitude"));

                mItems.add(info);
            }
            Log.d("BKY", "mItems.size : " + mItems.size());
        } catch (JSONException e) {
            Log.d("BKY", "Err : " + e.toString());
        }
    }

    public void removeListItem() {
        // Removing from the list every element it contains empties it; no change notification
        // follows.
        mItems.removeAll(mItems);
    }

    public void removeListItem(int pos) {
        mItems.remove(pos);
    }

    /**
     * Sets mModify on every entry and refreshes the list at once.
     */
    public void setModify(boolean isModify) {
        for (int i = 0; i < mItems.size(); i++) {
            mItems.get(i).mModify = isModify;
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {

            view = inflater.inflate(R.layout.item_friend_list, null);
        }


        GifImageView gif_img = view.findViewById(R.id.iv_gif);

        TextView tv_nickname = view.findViewById(R.id.tv_nickname);
        ImageView iv_profile = view.findViewById(R.id.profile_image);

        TextView tv_age = view.findViewById(R.id.text_usersexage);
        ImageView iv_gender = view.findViewById(R.id.iv_gender);

        RelativeLayout rl_msg = view.findViewById(R.id.rl_msg_write);
        RelativeLayout rl_emotion_video = view.findViewById(R.id.rl_video_req);

        ImageView iv_delete = view.findViewById(R.id.iv_delete);

        // The position tag lets the shared listener look up this row's entry with getItem.
        iv_profile.setTag(position);
        iv_profile.setOnClickListener(btnClickListener);
        iv_delete.setTag(position);
        iv_delete.setOnClickListener(btnClickListener);
        final FriendListInfo info = mItems.get(position);

        tv_nickname.setText(info.getNickName());
        tv_age.setText(info.getAge());

        // Only an exact "f" picks the women's color and icon; any other value, null included, gets
        // the men's.
        if ("f".equals(info.getSex())) {
            tv_age.setTextColor(activity.getResources().getColor(R.color.color_women));
            iv_gender.setImageResource(R.mipmap.ic_user_gender_w);
        } else {
            tv_age.setTextColor(activity.getResources().getColor(R.color.color_man));
            iv_gender.setImageResource(R.mipmap.ic_user_gender_m);
        }


        // A null or empty URL shows the default picture, and img_confirm "0" shows the review icon
        // without loading. Otherwise Picasso fetches the image fitted to the view, showing the
        // default until it arrives.
        if (TextUtils.isEmpty(info.getProfileImgUrl())) {
            iv_profile.setImageResource(R.mipmap.ic_profile_default);
        } else {
            if (info.getImgConfirm().equals("0")) {
                iv_profile.setImageResource(R.mipmap.ic_review);
            } else {
                Picasso.get()
                        .load(Uri.parse(info.getProfileImgUrl()))
                        .fit()
                        .placeholder(R.mipmap.ic_profile_default)
                        .into(iv_profile);
            }
        }


        // Rows are recycled, so each branch sets visibility both ways instead of relying on the
        // inflated default.
        if (type.equals("block")) {
            rl_msg.setVisibility(View.GONE);
            rl_emotion_video.setVisibility(View.GONE);
        } else {
            rl_msg.setVisibility(View.VISIBLE);
            rl_emotion_video.setVisibility(View.VISIBLE);
            rl_msg.setTag(position);
            rl_msg.setOnClickListener(btnClickListener);

            // Video state "1" shows the GIF from assets and clears the video area's listener, so a
            // recycled row keeps no listener from an earlier bind. Any other state hides the GIF
            // (keeping its space) and makes the area clickable.
            if (info.getVideoState().equals("1")) {
                gif_img.setVisibility(View.VISIBLE);
                try {
                    GifDrawable gifFromAssets = new GifDrawable(activity.getAssets(), "gif01.gif");
                    gifFromAssets.start();
                    gif_img.setImageDrawable(gifFromAssets);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                rl_emotion_video.setOnClickListener(null);
            } else {
                gif_img.setVisibility(View.INVISIBLE);
                rl_emotion_video.setTag(position);
                rl_emotion_video.setOnClickListener(btnClickListener);
            }
        }

        return view;
    }
}
