/*
 * Parses a JSON array of ranked users into RankingListInfo rows and draws each row as a ranking
 * entry in a ListView. The constructor and addListItem fill the public mItems list. getView reads
 * that list by position to show the rank number, medal colour, score, profile picture, rank
 * movement and per-row buttons. Every clickable view carries its row index as its tag and shares
 * the one listener given to the constructor. removeListItem empties the list and redraws it.
 */
package com.valronix.day.app.home.adapter;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valronix.day.app.common.Utils;
import com.valronix.day.app.model.RankingListInfo;
import com.valronix.day.cam.MyApplication;
import com.valronix.day.cam.R;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class RankingListAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * Row order here is the displayed rank order, since getView derives each rank as position + 1.
     */
    public List<RankingListInfo> mItems = new ArrayList<>();
    private View.OnClickListener btnClickListener;

    private LayoutInflater inflater = null;

    /**
     * An empty detail string skips parsing and starts with no rows; a null detail would throw on
     * equals.
     */
    public RankingListAdapter(Activity activity, String detail, View.OnClickListener clickListener) {
        this.activity = activity;
        btnClickListener = clickListener;
        if (!detail.equals("")) {
            addListItem(detail);
        }
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    /**
     * Appends to mItems without clearing it and without calling notifyDataSetChanged, so the
     * caller refreshes the view. A JSONException from a malformed array or a missing key ends the
     * loop silently: objects parsed before the failing one stay added and the rest are dropped.
     */
    public void addListItem(String detail) {
        RankingListInfo mItem;
        try {
            JSONArray jsonArr = new JSONArray(detail);

            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject json = jsonArr.getJSONObject(i);

                String stateVideo = json.getString("statevideo");
                // Outside debuggable builds, allow_video "n" forces the video state to "1", the
                // value for which getView shows the GIF and gives the video-request button no
                // listener. In debuggable builds allow_video is not read at all.
                if (!Utils.isDebuggable(activity)) {
                    String allow_video = json.getString("allow_video");
                    if (!TextUtils.isEmpty(allow_video) && allow_video.equals("n"))
                        stateVideo = "1";
                }
                // profile_img_url fills two argument slots, and empty strings fill the slots this
                // feed does not supply.
                mItem = new RankingListInfo(
                        json.getString("ind"),
                        json.getString("id"),
                        json.getString("nickname"),
                        json.getString("sex"),
                        json.getString("age"),
                        json.getString("location"),
                        json.getString("profile_msg"),
                        json.getString("profile_img_url"),
                        "",
                        "",
                        "",
                        "",
                        "",
                        "",
                        json.getString("profile_img_url"),
                        json.getString("ulike"),
                        json.getString("img_confirm"),
                        "",
                        stateVideo,
                        json.getString("point"),
                        json.getString("prev_rank"),
                        json.getString("latitude"),
                        json.getString("longitude"));
                mItems.add(mItem);
            }
        } catch (JSONException ignore) {
        }
    }

    /**
     * Calling removeAll with the list itself empties it, and notifyDataSetChanged then redraws the
     * empty list.
     */
    public void removeListItem() {
        mItems.removeAll(mItems);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    /**
     * Ids are plain positions, so they are not stable when mItems changes.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflates a fresh row on every call and ignores convertView, so no visibility, tag or
     * listener carries over from a recycled row.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = inflater.inflate(R.layout.item_rank_list,null);

        CircleImageView iv_image = v.findViewById(R.id.iv_image);
        GifImageView iv_gif = v.findViewById(R.id.iv_gif);
        TextView tv_nickname = v.findViewById(R.id.tv_nickname);
        TextView tv_chage_rank = v.findViewById(R.id.tv_chage_rank);
        ImageView iv_rank_bg = v.findViewById(R.id.iv_rank_bg);
        ImageView iv_change = v.findViewById(R.id.iv_change);
        ImageView iv_medal = v.findViewById(R.id.iv_medal);
        TextView tv_score = v.findViewById(R.id.tv_score);
        TextView tv_rank = v.findViewById(R.id.tv_rank);
        RelativeLayout rl_msg_write = v.findViewById(R.id.rl_msg_write);
        RelativeLayout rl_video_req = v.findViewById(R.id.rl_video_req);

        LinearLayout ll_bg = v.findViewById(R.id.ll_bg);
        // The tag carries the row index to the shared listener, which is how it can tell which row
        // was tapped.
        ll_bg.setTag(position);
        ll_bg.setOnClickListener(btnClickListener);

        iv_image.setTag(position);
        iv_image.setOnClickListener(btnClickListener);

        RankingListInfo mData = mItems.get(position);
        // Positions 0 to 2 (ranks 1 to 3) get the gold badge and medal; all other rows get gray.
        if(position < 3){
            iv_rank_bg.setImageResource(R.mipmap.ic_rank_badge_gold);
            iv_medal.setImageResource(R.mipmap.ic_rank_medal_gold);
        }else{
            iv_rank_bg.setImageResource(R.mipmap.ic_rank_badge_gray);
            iv_medal.setImageResource(R.mipmap.ic_rank_medal_gray);
        }

        tv_nickname.setText(mData.getNickName());
        tv_rank.setText((position + 1) + "");
        tv_score.setText(mData.getPoint());
        // && binds tighter than ||, so a debuggable build shows the score on every row. Otherwise
        // the score shows only when the viewer and the row share a sex of "f" or "m" and the
        // viewer's level parses to 5 or more. INVISIBLE keeps the score's space, and a non-numeric
        // level throws NumberFormatException here.
        if (MyApplication.getUserSex().equals("f") && mData.getSex().equals("f") && Integer.parseInt(MyApplication.getUserLevel()) >= 5 || Utils.isDebuggable(activity)) {
            tv_score.setVisibility(View.VISIBLE);
        } else if (MyApplication.getUserSex().equals("m") && mData.getSex().equals("m") && Integer.parseInt(MyApplication.getUserLevel()) >= 5) {
            tv_score.setVisibility(View.VISIBLE);
        } else {
            tv_score.setVisibility(View.INVISIBLE);
        }
        iv_image.setVisibility(View.VISIBLE);

        if (TextUtils.isEmpty(mData.getProfileImgUrl())) {
            iv_image.setImageResource(R.mipmap.ic_profile_default);
        } else {
            // An img_confirm of "0" shows the review picture instead of loading the URL.
            if (mData.getPhotoImgConfirm().equals("0")) {
                iv_image.setImageResource(R.mipmap.ic_review);
            } else {
                    Picasso.get()
                            .load(Uri.parse(mData.getProfileImgUrl()))
                            .fit()
                            .centerCrop()
                            .placeholder(R.mipmap.ic_profile_default)
                            .into(iv_image);
            }
        }

        rl_msg_write.setTag(position);
        rl_msg_write.setOnClickListener(btnClickListener);

        // A previous rank of "0" marks a row with no earlier rank, which shows NEW in its own
        // colour and no arrow.
        if(mData.getPrevRank().equals("0")){
            tv_chage_rank.setText("NEW");
            tv_chage_rank.setTextColor(activity.getResources().getColor(R.color.color_new));
            iv_change.setVisibility(View.GONE);
        }else{
            // An unchanged rank shows 0 with no arrow.
            iv_change.setVisibility(Integer.parseInt(mData.getPrevRank()) == position + 1 ? View.GONE : View.VISIBLE);
            int rankChange = 0;
            // This branch covers an old rank at or below the current one. For example, position 2
            // (rank 3) with prevRank 5 passes 5 > 2 and gives 5 - 2 - 1 = 2 with the up arrow. An
            // equal rank lands here with 0.
            if(Integer.parseInt(mData.getPrevRank()) > position){
                rankChange = Integer.parseInt(mData.getPrevRank()) - position - 1;
                iv_change.setImageResource(R.mipmap.ic_rank_up);
                tv_chage_rank.setTextColor(activity.getResources().getColor(R.color.color_women));
            }else{
                // Reached when the old rank number is smaller than the current one. For example,
                // position 4 (rank 5) with prevRank 2 gives 4 + 1 - 2 = 3 with the down arrow.
                rankChange = position + 1 - Integer.parseInt(mData.getPrevRank());
                iv_change.setImageResource(R.mipmap.ic_rank_down);
                tv_chage_rank.setTextColor(activity.getResources().getColor(R.color.color_text));
            }
            tv_chage_rank.setText(rankChange + "");
        }

        // The signed-in user's own row hides both the message button and the video-request button.
        if (MyApplication.GetUserID(activity).equals(mData.getUserid())) {
            rl_msg_write.setVisibility(View.GONE);
            rl_video_req.setVisibility(View.GONE);
        } else {
            rl_msg_write.setVisibility(View.VISIBLE);
            rl_video_req.setVisibility(View.VISIBLE);
        }

        // With video state "1" the GIF asset is decoded and started on every bind. A failed asset
        // read is only logged, leaving the GIF view visible with no drawable set. Only the other
        // states give the video-request button its tag and listener.
        if (mData.getVideoState().equals("1")) {
            iv_gif.setVisibility(View.VISIBLE);
            try {
                GifDrawable gifFromAssets = new GifDrawable(activity.getAssets(), "gif01.gif" );
                gifFromAssets.start();
                iv_gif.setImageDrawable(gifFromAssets);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            iv_gif.setVisibility(View.INVISIBLE);
            rl_video_req.setTag(position);
            rl_video_req.setOnClickListener(btnClickListener);
        }

        return v;
    }
}
