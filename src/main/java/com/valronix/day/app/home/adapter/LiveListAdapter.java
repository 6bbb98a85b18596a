/*
 * Shows live users in a list, one row per LiveListInfo, with profile image, nickname, age, gender
 * and video-chat state. getView reuses rows through a ViewHolder stored as the view tag, so the
 * views are looked up only when a row is first inflated. The same list object is handed to
 * ArrayAdapter and kept in list_Data, so changes the caller makes to that list appear in both.
 */
package com.valronix.day.app.home.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valronix.day.app.model.LiveListInfo;
import com.valronix.day.cam.R;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class LiveListAdapter extends ArrayAdapter<LiveListInfo> {
    private ArrayList<LiveListInfo> list_Data;
    private Context mContext;

    public LiveListAdapter(Context mContext, ArrayList<LiveListInfo> list_Data) {
        super(mContext, 0, list_Data);
        this.mContext = mContext;
        this.list_Data = list_Data;
    }

    @Override
    public int getCount() {
        // A null list counts as empty instead of throwing.
        int nCount = 0;
        if (list_Data != null)
            nCount = list_Data.size();

        return nCount;
    }
    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder = null;
        View v = convertView;
        if (v == null) {
            holder = new ViewHolder();
            holder.context = mContext;
            LayoutInflater inflater = (LayoutInflater) holder.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.item_live_list, null);

            holder.ivIcon = v.findViewById(R.id.iv_profile);
            holder.ivSex = v.findViewById(R.id.iv_gender);
            holder.tvNickname = v.findViewById(R.id.tv_nickname);
            holder.tvAge = v.findViewById(R.id.tv_age);
            holder.tvMsg = v.findViewById(R.id.tv_msg);
            holder.gifView = v.findViewById(R.id.iv_gif);
            holder.rlGifBg = v.findViewById(R.id.rl_gif_bg);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        // With an empty list, the row is returned inflated but with no data bound.
        if (list_Data.size() > 0) {
            LiveListInfo item = list_Data.get(position);
            if (!"".equals(item.profile)) {
                // img_confirm "0" shows the review icon. Any other value loads the remote image
                // and shows the default icon while loading or on error.
                if(item.img_confirm.equals("0")){
                    holder.ivIcon.setImageResource(R.mipmap.ic_review);
                }else{
                    Picasso.get().load(Uri.parse(item.profile)).fit().centerCrop().placeholder(R.mipmap.ic_profile_default).error(R.mipmap.ic_profile_default).into(holder.ivIcon);
                }
            } else {
                holder.ivIcon.setImageResource(R.mipmap.ic_profile_default);
            }
            holder.tvNickname.setText(item.nickname);
            holder.tvAge.setText(item.age);
            // Any sex other than "f" gets the male icon and colour.
            if (item.sex.equals("f")) {
                holder.ivSex.setImageResource(R.mipmap.ic_user_gender_w);
                holder.tvAge.setTextColor(mContext.getResources().getColor(R.color.color_women));
            } else {
                holder.ivSex.setImageResource(R.mipmap.ic_user_gender_m);
                holder.tvAge.setTextColor(mContext.getResources().getColor(R.color.color_man));
            }

            //비디오채팅중 상태
            if(item.state_video.equals("1")){
                // For a state_video of "1", the GIF is decoded from assets and started on every
                // bind. If reading it fails, the view stays visible with whatever drawable it had.
                holder.tvMsg.setText(R.string.state_msg_videoing);

                holder.rlGifBg.setVisibility(View.VISIBLE);
                holder.gifView.setVisibility(View.VISIBLE);
                try {
                    GifDrawable gifFromAssets = new GifDrawable( mContext.getAssets(), "gif03.gif" );
                    gifFromAssets.start();
                    holder.gifView.setImageDrawable(gifFromAssets);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }else{
                // Any other value hides the GIF and its background; INVISIBLE keeps their space.
                holder.tvMsg.setText(R.string.state_msg_possible);
                holder.rlGifBg.setVisibility(View.INVISIBLE);
                holder.gifView.setVisibility(View.INVISIBLE);
            }
        }
        return v;
    }

    /**
     * Caches the row's views so recycled rows skip the lookups; context is the adapter's context,
     * used to get the inflater.
     */
    class ViewHolder {
        TextView tvNickname;
        TextView tvMsg;
        TextView tvAge;
        ImageView ivSex;
        ImageView ivIcon;
        GifImageView gifView;
        Context context;
        RelativeLayout rlGifBg;
    }
}
