/*
 * Binds a list of recommended users to compact RecyclerView cards showing a shortened nickname, a
 * top-three badge, an age coloured by sex, a profile picture and a video indicator. The list
 * passed to the constructor is kept by reference, so callers change it and notify the adapter
 * themselves. Taps reach the ItemClickListener given to setClickListener through each ViewHolder.
 * Attach and detach callbacks start and clear an animation on each card's GIF view.
 */
package com.valronix.day.app.home.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valronix.day.app.model.RecomListInfo;
import com.valronix.day.cam.R;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

public class RecomRecyclerViewAdapter extends RecyclerView.Adapter<RecomRecyclerViewAdapter.ViewHolder> {

    private ArrayList<RecomListInfo> arrRecomInfo;
    private Context mContext;
    private ItemClickListener mClickListener;

    public RecomRecyclerViewAdapter(Context context, ArrayList<RecomListInfo> arrRecomInfo) {
        this.mContext = context;
        this.arrRecomInfo = arrRecomInfo;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflating with the parent and attachToRoot false gives the card the RecyclerView's
        // layout params without adding it to the parent here.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recommend, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        RecomListInfo mInfo = arrRecomInfo.get(position);

        // Nicknames longer than three characters are cut to their first three; for example,
        // "abcdef" shows as "abc".
        if (mInfo.nickname.length() > 3)
            holder.tvNickname.setText(mInfo.nickname.substring(0, 3));
        else
            holder.tvNickname.setText(mInfo.nickname);

        // Only ranks 1 to 3 get a badge. Every branch sets visibility, so a recycled holder never
        // keeps a previous card's badge.
        if (mInfo.ranking_num == 1) {
            holder.ivRank.setVisibility(View.VISIBLE);
            holder.ivRank.setImageResource(R.mipmap.ic_rank_01);
        } else if (mInfo.ranking_num == 2) {
            holder.ivRank.setVisibility(View.VISIBLE);
            holder.ivRank.setImageResource(R.mipmap.ic_rank_02);
        } else if (mInfo.ranking_num == 3) {
            holder.ivRank.setVisibility(View.VISIBLE);
            holder.ivRank.setImageResource(R.mipmap.ic_rank_03);
        } else {
            holder.ivRank.setVisibility(View.INVISIBLE);
        }
        holder.tvAge.setText(mInfo.age);
        // Any sex value other than "f" gets the male icon and colour.
        if (mInfo.sex.equals("f")) {
            holder.ivGender.setImageResource(R.mipmap.ic_user_gender_w);
            holder.tvAge.setTextColor(mContext.getResources().getColor(R.color.color_women));
        } else {
            holder.ivGender.setImageResource(R.mipmap.ic_user_gender_m);
            holder.tvAge.setTextColor(mContext.getResources().getColor(R.color.color_man));
        }

        // An empty profile URL shows the default picture, and an img_confirm of "0" shows the
        // review picture. Otherwise Picasso loads the URL, using the default picture as both
        // placeholder and error image.
        if (!"".equals(mInfo.profile)) {
            if (mInfo.img_confirm.equals("0")) {
                holder.ivProfile.setImageResource(R.mipmap.ic_review);
            } else {
                Picasso.get()
                        .load(Uri.parse(mInfo.profile))
                        .fit()
                        .centerCrop()
                        .placeholder(R.mipmap.ic_profile_default)
                        .error(R.mipmap.ic_profile_default)
                        .into(holder.ivProfile);
            }
        } else {
            holder.ivProfile.setImageResource(R.mipmap.ic_profile_default);
        }

        if (mInfo.state_video.equals("1"))
            holder.rlGifBg.setVisibility(View.VISIBLE);
        else
            holder.rlGifBg.setVisibility(View.INVISIBLE);
    }

    /**
     * Stops the animation started in onViewAttachedToWindow once the card leaves the window.
     */
    @Override
    public void onViewDetachedFromWindow(@NonNull ViewHolder holder) {
        holder.gifView.clearAnimation();
    }

    /**
     * Restarts the animation from its beginning each time a card is attached, whatever its
     * state_video. Clearing first drops any animation left on a recycled view.
     */
    @Override
    public void onViewAttachedToWindow(@NonNull ViewHolder holder) {
        holder.gifView.clearAnimation();
        Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.videoing_gif);
        holder.gifView.startAnimation(anim);
    }

    @Override
    public int getItemCount() {
        return arrRecomInfo.size();
    }

    /**
     * Looks up the card's views once so later binds reuse them, and makes the whole card the click
     * target.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView tvNickname, tvAge;
        CircleImageView ivProfile;
        ImageView ivRank, ivGender, gifView;
        RelativeLayout rlGifBg;

        ViewHolder(View itemView) {
            super(itemView);

            tvNickname = itemView.findViewById(R.id.tv_nickname);
            tvAge = itemView.findViewById(R.id.tv_age);
            ivProfile = itemView.findViewById(R.id.iv_profile);
            ivRank = itemView.findViewById(R.id.iv_rank);
            ivGender = itemView.findViewById(R.id.iv_gender);
            gifView = itemView.findViewById(R.id.iv_gif);
            rlGifBg = itemView.findViewById(R.id.rl_gif_bg);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while adapter changes
            // are pending, and that value is passed on unchanged. With no listener set, taps are
            // ignored.
            if (mClickListener != null) mClickListener.onItemClick(view, getAdapterPosition());
        }
    }

    /**
     * ArrayList.get throws IndexOutOfBoundsException for -1 or any position out of range.
     */
    public RecomListInfo getItem(int position) {
        return arrRecomInfo.get(position);
    }

    public void setClickListener(ItemClickListener itemClickListener) {
        this.mClickListener = itemClickListener;
    }

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
