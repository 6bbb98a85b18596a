/*
 * Shows point history entries parsed from a JSON array, one row per entry with time, title and a
 * signed, grouped amount. The constructor parses an initial JSON string and addListItem appends
 * more. getView turns each entry's kind, status and memo into a title from string resources.
 * Status "in" marks points received and any other status points spent, which decides both the
 * title wording and the amount's color and sign.
 */
package com.valronix.day.app.more.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valronix.day.app.model.PointHistoryListInfo;
import com.valronix.day.cam.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointHistoryAdapter extends BaseAdapter {
	private LayoutInflater inflater = null;
	private Activity activity;
	public int width = 0;

	private List<PointHistoryListInfo> mItems = new ArrayList<>();
	/**
	 * Groups thousands with commas and keeps at least one digit, e.g. 12345 becomes "12,345" and 0
	 * stays "0".
	 */
	DecimalFormat df;

	public PointHistoryAdapter(Activity context, String json) {
		super();
		df = new DecimalFormat("#,##0");
		this.activity = context;
		// An empty string leaves the list empty. Parsing does not use the inflater, so running it
		// before the inflater is set works.
		if (!json.equals("")) {
			addListItem(json);
		}
		this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
	 * Appends to mItems, and each element needs all seven keys. A JSONException is swallowed
	 * silently: parsing ends at the bad element, earlier entries are kept, and the caller gets no
	 * sign of the failure.
	 */
	public void addListItem(String json) {

		try {
			JSONArray array = new JSONArray(json);
			for(int i=0; i<array.length(); i++) {
				Log.e("load222", "ok");
				JSONObject obj = array.getJSONObject(i);

				PointHistoryListInfo info = new PointHistoryListInfo(obj.getString("ind"),
																	obj.getString("kind"),
																	obj.getString("states"),
																	obj.getString("points"),
																	obj.getString("after_points"),
																	obj.getString("event_time"),
																	obj.getString("memo"));
				mItems.add(info);
			}
		} catch (JSONException e) {

		}

	}

	public void removeAllItem() {
		// Empties the list; callers must call notifyDataSetChanged to refresh the view.
		mItems.removeAll(mItems);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {

			view = inflater.inflate(R.layout.item_point_history, null);
		}


		TextView tv_event_time = view.findViewById(R.id.tv_event_time);
		TextView tv_title = view.findViewById(R.id.tv_title);
		TextView tv_point = view.findViewById(R.id.tv_point);

		PointHistoryListInfo info = mItems.get(position);

		tv_event_time.setText(info.getEventTime());
		String str;
		// Kinds match exactly and case-sensitively. Many kinds prefix the resource text with the
		// memo's part before the first comma, e.g. memo "abc,42" gives "abc". A memo with no comma
		// is used whole, and an empty memo adds nothing.
		if (info.getKind().equals("msg")) {
			if (info.getStatus().equals("in")) {
				str = info.getMemo().split(",")[0] + activity.getResources().getString(R.string.reward_recv_msg);
			} else {
				str = info.getMemo().split(",")[0] + activity.getResources().getString(R.string.cost_send_msg);
			}
		} else if (info.getKind().equals("msg_new")) {
			if (info.getStatus().equals("in"))
				str = activity.getResources().getString(R.string.recv_new_message);
			else
				str = activity.getResources().getString(R.string.sned_new_message);
		} else if (info.getKind().equals("chatphoto")) {
			if (info.getStatus().equals("in")) {
				str = info.getMemo().split(",")[0] + activity.getResources().getString(R.string.reward_send_photo);
			} else {
				str = info.getMemo().split(",")[0] + activity.getResources().getString(R.string.cost_recv_photo);
			}
		} else if (info.getKind().equals("first_write_community")) {
			str = activity.getResources().getString(R.string.reward_alarm_talk); //알람톡
		} else if (info.getKind().equals("attendance")) {

			str = activity.getResources().getString(R.string.reward_attend);
		} else if (info.getKind().equals("refund")) {

			str = activity.getResources().getString(R.string.cash_back);
		} else if (info.getKind().equals("freepoint")) {
			str = activity.getResources().getString(R.string.reward_free_charge);
		} else if (info.getKind().equals("group_message")) {
			str = activity.getResources().getString(R.string.reward_all_message);
		} else if (info.getKind().equals("video")) {
			if (info.getStatus().equals("in")) {
				str = info.getMemo().split(",")[0] + activity.getResources().getString(R.string.reward_video_talk);
			} else {
				str = info.getMemo().split(",")[0] + activity.getResources().getString(R.string.cost_video_talk);
			}
		} else if (info.getKind().equals("audio")) {
			if (info.getStatus().equals("in")) {
				str = info.getMemo().split(",")[0] + activity.getResources().getString(R.string.reward_sound_talk);
			} else {
				str = info.getMemo().split(",")[0] + activity.getResources().getString(R.string.cost_sound_talk);
			}
		} else if (info.getKind().equals("gift")) {
			if (info.getStatus().equals("in")) {
				str = info.getMemo().split(",")[0] + activity.getResources().getString(R.string.recv_point_persent);
			} else {
				str = info.getMemo().split(",")[0] + activity.getResources().getString(R.string.send_point_persent);
			}
		} else if (info.getKind().equals("balloon")) {
			if (info.getStatus().equals("in")) {
				str = info.getMemo().split(",")[0] + activity.getResources().getString(R.string.recv_star_persent);
			} else {
				str = info.getMemo().split(",")[0] + activity.getResources().getString(R.string.send_star_persent);
			}
		} else if (info.getKind().equals("signup")) {

			// A null or empty memo selects the plain login reward text; any memo text selects the
			// referral sign-up text.
			if (TextUtils.isEmpty(info.getMemo())) {
				str = activity.getResources().getString(R.string.login_point);
			} else {
				str = activity.getResources().getString(R.string.rec_reg_point);
			}
		} else if (info.getKind().equals("reward_nas")) {
			// This memo is appended whole after a dash, not split.
			str = activity.getResources().getString(R.string.free_charge) + "-" + info.getMemo();
		} else if (info.getKind().equals("purchase")) {

			str = activity.getResources().getString(R.string.point_charging);
		} else if (info.getKind().equals("chat")) {

			if (info.getStatus().equals("in")) {
				str = info.getMemo().split(",")[0] + activity.getResources().getString(R.string.reward_chatting);
			} else {
				str = info.getMemo().split(",")[0] + activity.getResources().getString(R.string.cost_chatting);
			}
		} else if (info.getKind().equals("photo")) {

			if (info.getStatus().equals("in")) {
				str = activity.getResources().getString(R.string.reward_recv_photo);
			} else {
				str = activity.getResources().getString(R.string.cost_send_photo);
			}
		} else if (info.getKind().equals("ranking")) {
			// ranking, deposite and MMS rows show the memo verbatim as their title.
			str = info.getMemo();
		} else if (info.getKind().equals("deposite")) {
			str = info.getMemo();
		} else if (info.getKind().equals("MMS")) {
			str = info.getMemo();
		} else {

			// Unknown kinds get an empty title, so a recycled row never keeps an earlier title.
			str = "";
		}
		tv_title.setText(str);

		// points must be a whole-number string; anything else makes Long.parseLong throw
		// NumberFormatException while binding. Received points show unsigned in one color and
		// spent points with a leading minus in the other, e.g. "1500" spent shows "-1,500".
		if (info.getStatus().equals("in")) {

			tv_point.setTextColor(activity.getResources().getColor(R.color.color_man));
			tv_point.setText(df.format(Long.parseLong(info.getPoint())));
		} else {
			tv_point.setTextColor(activity.getResources().getColor(R.color.color_women));
			tv_point.setText("-" + df.format(Long.parseLong(info.getPoint())));
		}

		return view;
	}
}
