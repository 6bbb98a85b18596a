/*
 * Lists purchasable point packages parsed from JSON and starts a purchase, or a restore of an
 * unconsumed one, when a row is tapped. addListItem fills mItems, getView reads it, and each row
 * calls back into the host activity. That activity must be a PointChargeActivity, since getView
 * casts to it on every bind.
 */
package com.valronix.day.app.more.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valronix.day.app.common.Utils;
import com.valronix.day.app.model.PointChargeItemInfo;
import com.valronix.day.app.more.PointChargeActivity;
import com.valronix.day.cam.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PointChargeAdapter extends BaseAdapter {
	private LayoutInflater inflater = null;
	private Activity activity;
	public int width = 0;

	private List<PointChargeItemInfo> mItems = new ArrayList<>();

	public PointChargeAdapter(Activity context) {
		super();
		this.activity = context;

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
	 * Each element needs inappId as a string and point, bonus and price as ints. Unlike the other
	 * list adapters, this one passes a JSONException on to the caller, with the earlier elements
	 * already added.
	 */
	public void addListItem(String json) throws JSONException {

		JSONArray array = new JSONArray(json);

		for(int i=0; i<array.length(); i++) {
			JSONObject obj = array.getJSONObject(i);

			mItems.add(new PointChargeItemInfo(obj.getString("inappId"),
											obj.getInt("point"),
											obj.getInt("bonus"),
											obj.getInt("price")));
		}

	}

	public void removeAllItem() {
		// Empties the list; callers refresh the view themselves.
		mItems.removeAll(mItems);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {

			view = inflater.inflate(R.layout.item_point_charge, null);
		}

		final PointChargeItemInfo itemInfo = mItems.get(position);

		TextView tv_item_point = view.findViewById(R.id.tv_item_point);

		tv_item_point.setText(Utils.convertCommaString(itemInfo.point) + "P");


		TextView tv_item_point_extra = view.findViewById(R.id.tv_item_point_extra);

		tv_item_point_extra.setText("+ " + Utils.convertCommaString(itemInfo.extraPoint) + "P");

		TextView tv_item_money = view.findViewById(R.id.tv_item_money);

		// When the activity returns unconsumed purchase data for itemInfo.uid, a fixed label
		// replaces the price, matching the restore path the click takes.
		if (((PointChargeActivity)activity).unConsumePurchaseData(itemInfo.uid) != null) {
			tv_item_money.setText("결제 복구");
		} else {
			tv_item_money.setText("₩ " + Utils.convertCommaString(itemInfo.money));
		}


		// A new listener on every bind captures this position's item even when the view is
		// recycled. addPoint gets point plus extraPoint before either path runs, e.g. 1000 and 100
		// give 1100. An unconsumed purchase is logged with its signature behind a loading
		// indicator; otherwise a new in-app purchase starts for the uid.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((PointChargeActivity)activity).addPoint = itemInfo.point + itemInfo.extraPoint;
				if (((PointChargeActivity)activity).unConsumePurchaseData(itemInfo.uid) != null) {
					((PointChargeActivity)activity).showLoading();
					((PointChargeActivity)activity).savePurchaseLog(((PointChargeActivity)activity).unConsumePurchaseData(itemInfo.uid), ((PointChargeActivity)activity).unConsumeSignatureData(itemInfo.uid));
				} else {
					((PointChargeActivity)activity).InAppBuyItem(itemInfo.uid);
				}
			}
		});


		return view;
	}
}
