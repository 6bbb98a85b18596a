/*
 * Parses a JSON array of talk posts into TalkListItem rows and draws them in a ListView. Each row
 * shows the author's nickname, age, sex colour, post content, time text, distance and profile
 * picture. Rows are recycled through convertView, so getView sets each changing view in every
 * branch to clear what the previous row left. All clickable views share the one listener passed in
 * and carry their row index as their tag. Whether the author is the signed-in user decides between
 * showing the message button and the delete icon.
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
import com.valronix.day.app.model.TalkListItem;
import com.valronix.day.cam.MyApplication;
import com.valronix.day.cam.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TalkListAdapter extends BaseAdapter {
	public int width = 0;
	private Activity activity;
	private View.OnClickListener btnClickListener;
	private LayoutInflater inflater;
	private List<TalkListItem> mItems = new ArrayList<>();

	/**
	 * An empty json string starts with no rows, and the first batch of rows gets an empty sms
	 * value.
	 */
	public TalkListAdapter(final Activity activity, String json, View.OnClickListener clickListener) {
		this.activity = activity;
		btnClickListener = clickListener;
		if (!json.equals("")) {
			addListItem(json, "");
		}
		inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Appends one row per object, giving every row the same sms value, and neither clears mItems
	 * nor notifies the adapter. A JSONException, for example from a missing key, ends parsing
	 * silently and keeps the objects parsed before it.
	 */
	public void addListItem(String detail, String sms) {
		TalkListItem mItem;
		try {
			JSONArray jsonArr = new JSONArray(detail);

			for (int i = 0; i < jsonArr.length(); i++) {
				JSONObject json     = jsonArr.getJSONObject(i);
				mItem = new TalkListItem(
						json.getString("ind"),
						json.getString("id"),
						json.getString("nickname"),
						json.getString("sex"),
						json.getString("age"),
						json.getString("location"),
						json.getString("content"),
						json.getString("photo_url"),
						json.getString("img_confirm"),
						json.getString("wtime"),
						json.getString("hit_count"),
						json.getString("recommend_count"),
						json.getString("allow_chat"),
						sms,
						json.getString("before"),
						json.getString("profile_img_url"),
						json.getString("pro_img_confirm"),
						json.getString("latitude"),
						json.getString("longitude")
				);
				mItems.add(mItem);
			}
		} catch (JSONException ignore) {

		}
	}

	/**
	 * Empties mItems by removing all of its own elements, then redraws.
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

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Reuses convertView when one is given and inflates item_talk_list only when it is null.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (convertView == null) {
			v = inflater.inflate(R.layout.item_talk_list, null);
		}
		TextView tv_nickname = v.findViewById(R.id.tv_nickname);
		TextView tv_age = v.findViewById(R.id.tv_age);
		TextView tv_before_time = v.findViewById(R.id.tv_before_time);
		TextView tv_distance = v.findViewById(R.id.tv_distance);
		ImageView iv_image = v.findViewById(R.id.iv_image);
		ImageView iv_gender = v.findViewById(R.id.iv_gender);
		TextView tv_title = v.findViewById(R.id.tv_title);

		LinearLayout ll_bg = v.findViewById(R.id.ll_bg);
		ll_bg.setTag(position);
		ll_bg.setOnClickListener(btnClickListener);

		iv_image.setTag(position);
		iv_image.setOnClickListener(btnClickListener);

		TalkListItem mData = mItems.get(position);
		// Only "f" picks the women's colour and icon; any other value, including null, takes the
		// men's.
		if ("f".equals(mData.getSex())){
			tv_nickname.setTextColor(activity.getResources().getColor(R.color.color_women));
			tv_age.setTextColor(activity.getResources().getColor(R.color.color_women));
			iv_gender.setImageResource(R.mipmap.ic_user_gender_w);
		}else{
			tv_nickname.setTextColor(activity.getResources().getColor(R.color.color_man));
			tv_age.setTextColor(activity.getResources().getColor(R.color.color_man));
			iv_gender.setImageResource(R.mipmap.ic_user_gender_m);
		}

		tv_nickname.setText(mData.getNickName());
		tv_title.setText(mData.getContent());
		tv_age.setText(mData.getAge());
		tv_before_time.setText(mData.getBefore());
		// An empty or non-numeric latitude or longitude, or a null or empty distance, shows the
		// "unknown" string.
		String distance = null;
		try {
			distance = Utils.getDistanceDiff(activity, Double.valueOf(mData.getLatitude()), Double.valueOf(mData.getLongitude()));
		} catch (NumberFormatException ignore) {
		}

		if (distance == null || distance.length() < 1) {
			tv_distance.setText(R.string.unknown);
		} else {
			tv_distance.setText(distance);
		}

		// Cancels any Picasso load still pending for this recycled ImageView, so an earlier row's
		// picture cannot arrive after this row's image is set.
		Picasso.get().cancelRequest(iv_image);
		if (TextUtils.isEmpty(mData.getProfileImgUrl())) {
			iv_image.setImageResource(R.mipmap.ic_profile_default);
		} else {
			// A pro_img_confirm of "0" shows the review picture instead of the URL.
			if (mData.getProfileImgConfirm().equals("0")) {
				iv_image.setImageResource(R.mipmap.ic_review);
			}else{
				Picasso.get()
						.load(Uri.parse(mData.getProfileImgUrl()))
						.fit()
						.centerCrop()
						.placeholder(R.mipmap.ic_profile_default)
						.into(iv_image);
			}
		}
		RelativeLayout rl_write_delete = v.findViewById(R.id.rl_write_delete);
		RelativeLayout rl_msg_write = v.findViewById(R.id.rl_msg_write);
		ImageView iv_delete = v.findViewById(R.id.iv_delete);

		// The signed-in user's own post hides the message button and shows the delete icon, and
		// other posts do the reverse. INVISIBLE keeps each view's space in the layout.
		if (MyApplication.GetUserID(activity).equals(mData.getUserid())) {
			rl_msg_write.setVisibility(View.INVISIBLE);
			iv_delete.setVisibility(View.VISIBLE);
		} else {
			rl_msg_write.setVisibility(View.VISIBLE);
			iv_delete.setVisibility(View.INVISIBLE);
		}

		// rl_write_delete gets the row tag and the shared listener on every row, whoever wrote the
		// post.
		rl_write_delete.setTag(position);
		rl_write_delete.setOnClickListener(btnClickListener);
		return v;
	}
}
