/*
 * Shows the current user's video alarm entries in a pull-to-refresh list, and lets the user delete
 * one entry, delete all of them, or open an entry's profile. A swipe calls refresh, which fetches
 * the list through HttpService and rebuilds arrListInfo from the JSON reply. The two delete paths
 * send a request first and change arrListInfo only after a successful reply. arrListInfo is the
 * same list object the adapter reads, so each callback changes it in place and then calls
 * notifyDataSetChanged. Each callback returns early if the fragment has no activity, then does its
 * view work inside runOnUiThread.
 */
package com.valronix.day.app.home.fragment;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valronix.day.app.home.MainActivity;
import com.valronix.day.app.home.ProfileActivity;
import com.valronix.day.app.http.CustomCallback;
import com.valronix.day.app.http.HttpService;
import com.valronix.day.app.model.VideoAlarmListInfo;
import com.valronix.day.cam.MyApplication;
import com.valronix.day.cam.R;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the click listener for the delete-all button wired in loadLayout.
 */
public class VideoAlarmFragment extends Fragment implements OnClickListener {
	
	/**
	 * Backing list shared with adpList; loadLayout replaces it with a fresh list each time the
	 * view is created, and only that list is the one the adapter shows.
	 */
	private ArrayList<VideoAlarmListInfo> arrListInfo = new ArrayList<VideoAlarmListInfo>();

	
	private View rootView;
	private ListView lsvVideoAlarm;
	private SwipeRefreshLayout pulllayout;
	/**
	 * Empty-state panel, shown whenever arrListInfo has no entries after a load or a delete.
	 */
	private RelativeLayout rlyNoData;
	private VideoAlarmListAdapter adpList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_videoalarm_list, container,false);
		// loadLayout looks its views up in rootView, so it must run after the inflation above.
		loadLayout();
		return rootView;
	}
	
	private void loadLayout() {
		lsvVideoAlarm = rootView.findViewById(R.id.lsv_video_alarm);
		pulllayout = rootView.findViewById(R.id.pull_refresh);
		pulllayout.setColorSchemeColors(Color.BLUE, Color.BLUE, Color.BLUE, Color.BLUE);
		pulllayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Nothing in onCreateView or onResume loads data, so the list stays empty until a
				// swipe or a direct call to getVideoAlarmList.
				refresh();
			}
		});
		rlyNoData = rootView.findViewById(R.id.rl_video_alarm_empty);

		// The new list is created before the adapter so that both refer to the same object;
		// swapping these two lines would leave the adapter on the old list, and later updates
		// would not appear.
		arrListInfo = new ArrayList<VideoAlarmListInfo>();
		adpList = new VideoAlarmListAdapter(getActivity(), arrListInfo);
		lsvVideoAlarm.setAdapter(adpList);
		
		// Routes the delete-all button to this fragment's onClick.
		rootView.findViewById(R.id.rl_delete_all).setOnClickListener(this);
		
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}
	
	private void refresh() {
		getVideoAlarmList();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Builds one row per VideoAlarmListInfo and reads arSrc directly, so the count and the rows
	 * follow whatever the fragment puts into the shared list.
	 */
	class VideoAlarmListAdapter extends BaseAdapter {
        Context mainCon;
        LayoutInflater inflater;
        ArrayList<VideoAlarmListInfo> arSrc;

        public VideoAlarmListAdapter(Context context, ArrayList<VideoAlarmListInfo> arSrc) {
            mainCon = context;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.arSrc = arSrc;
        }

        public int getCount() {
            return arSrc.size();
        }

        public Object getItem(int position) {
            return arSrc.get(position);
        }

        /**
         * The position doubles as the id, so ids change whenever entries are removed or reordered.
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * Swaps the source list without notifying the list view; the caller must call
         * notifyDataSetChanged, and after a swap the fragment's arrListInfo no longer feeds this
         * adapter.
         */
        public void setData(ArrayList<VideoAlarmListInfo> arSrc) {
        	this.arSrc = arSrc;
        }
        
       
        
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		public View getView(final int position, View convertView, ViewGroup parent) {
            final VideoAlarmListInfo info = arSrc.get(position);
        	// Recycled rows are reused as they are; every view below is rebound and every listener
        	// reassigned, so a reused row never keeps an earlier entry's text or click target.
        	if (convertView == null)
                convertView = inflater.inflate(R.layout.item_videoalarm_list, parent, false);

            CircleImageView iv_profile = convertView.findViewById(R.id.iv_profile);
            iv_profile.setTag(position);
            // fit sizes the image to the view, and the default profile image shows while the
            // download is in progress.
            Picasso.get().load(Uri.parse(info.profile))
				.fit().placeholder(R.mipmap.ic_profile_default)
				.into(iv_profile);

            TextView tv_name = convertView.findViewById(R.id.tv_name);
            tv_name.setText(info.nickname);

            TextView tv_time = convertView.findViewById(R.id.tv_time);
            tv_time.setText(info.time);

            TextView tv_msg = convertView.findViewById(R.id.tv_msg);
            // statevideo "1" takes priority over allow_video, so an entry with statevideo "1" and
            // allow_video "n" still shows the in-call text; any allow_video other than "n" falls
            // through to the available text.
            if(info.statevideo.equals("1")){ // 통화중
				tv_msg.setText(R.string.state_msg_videoing);
			}else{
				if(info.allow_video.equals("n")){ // 비구독
					tv_msg.setText(R.string.state_msg_unsubscribe);
				}else{ // 대기
					tv_msg.setText(R.string.state_msg_possible);
				}
			}

			ImageView iv_delete = convertView.findViewById(R.id.iv_delete);
			iv_delete.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The row is later removed by uid, not by this bound index.
					deleteVideoAlarm(info.uid, position);
				}
			});
            
			convertView.findViewById(R.id.rl_content_bg).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// An entry whose sex matches the user's own is blocked with a toast, unless
					// its uid is the user's own id, in which case the profile always opens.
					if(MyApplication.getUserSex().equals(info.sex) && !MyApplication.GetUserID(getActivity()).equals(info.uid)) {
						Toast.makeText(getActivity(), R.string.not_show_gender, Toast.LENGTH_SHORT).show();
					}else {
						((MainActivity)getActivity()).drawerLayout.closeDrawer(((MainActivity)getActivity()).drawerView);
						// The drawer call just above casts the host to MainActivity, so this
						// fragment must live in MainActivity; the profile screen receives the
						// entry's fields as string extras.
						Intent intent = new Intent(getActivity(), ProfileActivity.class);
						intent.putExtra("peer_id",info.uid);
						intent.putExtra("profile_img_url",info.profile);
						intent.putExtra("nickname",info.nickname);
						intent.putExtra("sex",info.sex);
						intent.putExtra("age",info.age);
						intent.putExtra("confirm",info.img_confirm);
						// Sends the list position as a string, so the third row sends "2".
						intent.putExtra("index", ""+position);
						startActivity(intent);
					}
				}
			});
            
            return convertView;
        }
    }
	
	@Override
	public void onClick(View v) {
		// Only the delete-all button is handled; clicks from any other view are ignored.
		switch (v.getId()) {
			case R.id.rl_delete_all :
				deleteAllAlarm();
				break;
		}
		
	}
	
	/**
	 * Fetches the list for the current user id and parses the reply on the UI thread; the refresh
	 * spinner stops on every reply that arrives while the fragment is attached.
	 */
	public void getVideoAlarmList() {
		new HttpService(getActivity()).getVideoalarmList(MyApplication.GetUserID(getActivity()),
				new CustomCallback() {
					@Override
					public void onResponseResult(final boolean isSuccess, final String res) {
						// Replies that arrive after the fragment is detached are dropped, because
						// getActivity then returns null.
						if (getActivity() == null) return;
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								pulllayout.setRefreshing(false);
								// On failure the old entries stay as they were, but the empty
								// panel and the adapter are still updated below.
								if(isSuccess){
									try {
										// The list is cleared before parsing, so a JSONException
										// in the loop keeps only the entries parsed so far: with
										// three items where the second lacks nickname, one entry
										// remains and a toast shows the error.
										arrListInfo.clear();
										JSONObject object = new JSONObject(res);
										// Every key read below is required; getString throws on a
										// missing key, which ends the loop.
										JSONArray jArr = object.getJSONArray("req_list");
										for (int i = 0; i < jArr.length(); i++) {
											JSONObject item = jArr.getJSONObject(i);
											VideoAlarmListInfo tmpInfo = new VideoAlarmListInfo();
											tmpInfo.uid = item.getString("id");
											tmpInfo.nickname = item.getString("nickname");
											tmpInfo.sex = item.getString("sex");
											tmpInfo.age = item.getString("age");
											tmpInfo.profile = item.getString("profile_img_url");
											tmpInfo.time = item.getString("wtime");
											tmpInfo.allow_video = item.getString("allow_video");
											tmpInfo.statevideo = item.getString("statevideo");
											tmpInfo.img_confirm = item.getString("img_confirm");
											arrListInfo.add(tmpInfo);
										}
									} catch (JSONException e) {
										Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
									}
								}

								// INVISIBLE rather than GONE keeps the panel's space in the
								// layout.
								if (arrListInfo.size() < 1) {
									rlyNoData.setVisibility(View.VISIBLE);
								} else {
									rlyNoData.setVisibility(View.INVISIBLE);
								}
								// Required because the adapter reads arrListInfo directly and is
								// not told about changes to it.
								adpList.notifyDataSetChanged();
							}
						});
					}
				});
	}
	
	/**
	 * Shows the host's loading indicator, asks the server to delete this peer's entry, and removes
	 * it locally only after success; the indicator closes on each reply that arrives while the
	 * fragment is attached.
	 */
	private void deleteVideoAlarm(String peer_id, final int position) {
		((MainActivity)getActivity()).showLoading();
		new HttpService(getActivity()).deleteVideoAlarm(MyApplication.GetUserID(getActivity()), peer_id,
				new CustomCallback() {
					@Override
					public void onResponseResult(final boolean isSuccess, String res) {
						if (getActivity() == null) return;
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								((MainActivity) getActivity()).closeLoading();
								// On failure the list is left unchanged and a connection error
								// toast appears instead.
								if (isSuccess) {
									// Removed by uid, since a refresh or another delete may have
									// moved the row since it was bound.
									for (int i = arrListInfo.size() - 1; i >= 0; i--)
										if (arrListInfo.get(i).uid.equals(peer_id)) arrListInfo.remove(i);
									if (arrListInfo.size() < 1) {
										rlyNoData.setVisibility(View.VISIBLE);
									} else {
										rlyNoData.setVisibility(View.INVISIBLE);
									}

									adpList.notifyDataSetChanged();
								} else {
									Toast.makeText(getActivity(), getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				});
	}
	
	/**
	 * The local list is cleared only after the server confirms, so a failed request leaves every
	 * row in place and shows a connection error toast.
	 */
	private void deleteAllAlarm() {
		((MainActivity)getActivity()).showLoading();
		new HttpService(getActivity()).deleteAllAlarm(MyApplication.GetUserID(getActivity()),
				new CustomCallback() {
					@Override
					public void onResponseResult(final boolean isSuccess, String res) {
						if (getActivity() == null) return;
						getActivity().runOnUiThread(new Runnable() {
							public void run() {
								((MainActivity) getActivity()).closeLoading();
								if (isSuccess) {
									// Clearing always leaves the list empty, so the empty panel is
									// shown.
									arrListInfo.clear();
									if (arrListInfo.size() < 1) {
										rlyNoData.setVisibility(View.VISIBLE);
									} else {
										rlyNoData.setVisibility(View.INVISIBLE);
									}

									adpList.notifyDataSetChanged();
								} else {
									Toast.makeText(getActivity(), getResources().getString(R.string.fail_to_connect), Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				});
	}

}
