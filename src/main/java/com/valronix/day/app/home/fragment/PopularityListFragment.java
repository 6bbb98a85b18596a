/*
 * Shows the user's favourites in a pull-to-refresh ListView. getJjimList fetches the list over
 * HTTP and, on the UI thread, parses the JSON into arrListInfo, which the adapter reads directly.
 * It then stops the spinner, updates the empty label and refreshes the adapter. The fetch may
 * finish before the views exist; the filled list then shows when onCreateView builds the adapter.
 * Tapping a row either refuses a same-sex peer with a toast, or closes MainActivity's drawer and
 * opens ProfileActivity with the peer's fields as extras.
 */
package com.valronix.day.app.home.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valronix.day.app.home.MainActivity;
import com.valronix.day.app.home.ProfileActivity;
import com.valronix.day.app.http.CustomCallback;
import com.valronix.day.app.http.HttpService;
import com.valronix.day.app.model.PopularityListInfo;
import com.valronix.day.cam.MyApplication;
import com.valronix.day.cam.R;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Page 0 of MainActivity's right drawer ("인기순"): the user's favourites (찜). Loaded when the
 * drawer opens and on pull-to-refresh; a row opens the peer's profile.
 */
public class PopularityListFragment extends Fragment {

	/**
	 * The adapter holds this same list instance. Change it only on the UI thread, and follow each
	 * change with notifyDataSetChanged.
	 */
	private final ArrayList<PopularityListInfo> arrListInfo = new ArrayList<PopularityListInfo>();

	private View rootView;
	private SwipeRefreshLayout pulllayout;
	private View emptyView;
	private PopularityListAdapter adpList;

	public PopularityListFragment() {
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_popularity_list, container, false);

		ListView listView = rootView.findViewById(R.id.lv_popularity);
		pulllayout = rootView.findViewById(R.id.srl_popularity);
		// Four entries of one colour, so the spinner shows a single colour.
		pulllayout.setColorSchemeColors(Color.BLUE, Color.BLUE, Color.BLUE, Color.BLUE);
		pulllayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				getJjimList();
			}
		});
		emptyView = rootView.findViewById(R.id.tv_popularity_empty);

		adpList = new PopularityListAdapter(getActivity(), arrListInfo);
		listView.setAdapter(adpList);
		updateEmptyView();
		return rootView;
	}

	/** Reloads the favourites list. Does nothing while the fragment has no activity. */
	public void getJjimList() {
		// The activity is captured here and reused in the callback, which may arrive after the
		// fragment is detached; the isAdded check below covers that case.
		final Activity activity = getActivity();
		if (activity == null)
			return;
		new HttpService(activity).getJjimList(MyApplication.GetUserID(activity),
				new CustomCallback() {
					@Override
					public void onResponseResult(final boolean isSuccess, final String res) {
						activity.runOnUiThread(new Runnable() {
							public void run() {
								if (!isAdded())
									return;
								if (isSuccess) {
									// Cleared only on success, so a failed request keeps the
									// previous rows.
									arrListInfo.clear();
									try {
										JSONObject object = new JSONObject(res);
										JSONArray jArr = object.getJSONArray("jjimList");
										for (int i = 0; i < jArr.length(); i++) {
											JSONObject item = jArr.getJSONObject(i);
											PopularityListInfo tmpInfo = new PopularityListInfo();
											// getString throws when "id" is missing, which ends
											// parsing at that item and keeps the rows already
											// added. The other fields use optString, which gives
											// "" when a field is absent.
											tmpInfo.uid = item.getString("id");
											tmpInfo.nickname = item.optString("nickname");
											tmpInfo.profile = item.optString("profile_img_url");
											tmpInfo.age = item.optString("age");
											tmpInfo.sex = item.optString("sex");
											tmpInfo.score = item.optString("score");
											tmpInfo.img_confirm = item.optString("img_confirm");
											arrListInfo.add(tmpInfo);
										}
									} catch (JSONException e) {
									}
								}
								// Before onCreateView there are no views yet; they show the list
								// when they are made.
								if (rootView == null)
									return;
								pulllayout.setRefreshing(false);
								updateEmptyView();
								adpList.notifyDataSetChanged();
							}
						});
					}
				});
	}

	private void updateEmptyView() {
		// INVISIBLE keeps the label's layout space, so showing or hiding it does not move other
		// views.
		emptyView.setVisibility(arrListInfo.size() < 1 ? View.VISIBLE : View.INVISIBLE);
	}

	class PopularityListAdapter extends BaseAdapter {
		LayoutInflater inflater;
		ArrayList<PopularityListInfo> arSrc;

		PopularityListAdapter(Context context, ArrayList<PopularityListInfo> arSrc) {
			inflater = LayoutInflater.from(context);
			this.arSrc = arSrc;
		}

		public int getCount() {
			return arSrc.size();
		}

		public Object getItem(int position) {
			return arSrc.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			final PopularityListInfo info = arSrc.get(position);
			// A recycled row is reused as it is. Its image, texts, tag and click listener are all
			// set again below, so nothing from the previous position remains.
			if (convertView == null)
				convertView = inflater.inflate(R.layout.item_popularity_list, parent, false);

			CircleImageView iv_profile = convertView.findViewById(R.id.iv_profile);
			iv_profile.setTag(position);
			// fit() sizes the image to the view's laid-out size. The placeholder shows until the
			// load finishes.
			Picasso.get().load(Uri.parse(info.profile))
					.fit().placeholder(R.mipmap.ic_profile_default)
					.into(iv_profile);

			((TextView) convertView.findViewById(R.id.tv_name)).setText(info.nickname);
			((TextView) convertView.findViewById(R.id.tv_msg)).setText(info.age);
			((TextView) convertView.findViewById(R.id.tv_time)).setText(info.score);

			convertView.findViewById(R.id.rl_content_bg).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Same rule as the missed-call list: a same-sex peer is refused, except
					// oneself.
					if (MyApplication.getUserSex().equals(info.sex) && !MyApplication.GetUserID(getActivity()).equals(info.uid)) {
						Toast.makeText(getActivity(), R.string.not_show_gender, Toast.LENGTH_SHORT).show();
					} else {
						((MainActivity) getActivity()).drawerLayout.closeDrawer(((MainActivity) getActivity()).drawerView);
						Intent intent = new Intent(getActivity(), ProfileActivity.class);
						intent.putExtra("peer_id", info.uid);
						intent.putExtra("profile_img_url", info.profile);
						intent.putExtra("nickname", info.nickname);
						intent.putExtra("sex", info.sex);
						intent.putExtra("age", info.age);
						intent.putExtra("confirm", info.img_confirm);
						// The position is sent as a string, for example "3" for the fourth row.
						intent.putExtra("index", "" + position);
						startActivity(intent);
					}
				}
			});

			return convertView;
		}
	}
}
