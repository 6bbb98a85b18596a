/*
 * Runs the home screen: a five-tab main pager, a right drawer with a two-page pager, a point
 * balance display, and the signalling for one-to-one video and audio calls. Call events arrive as
 * broadcasts registered in onCreate. The receiver routes them to the methods that open the receive
 * dialog, start VideoChatActivity, show refusal toasts or refresh points. Outgoing calls pass
 * local checks on sex, a five-second spacing and the point balance before an HTTP request, and the
 * server's reply decides whether a calling dialog opens. A static instance lets other screens
 * reach this activity while it lives; onDestroy clears it and unregisters the receiver.
 */
package com.valronix.day.app.home;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valronix.day.app.base.BaseActivity;
import com.valronix.day.app.base.CustomViewPager;
import com.valronix.day.app.common.BackPressCloseHandler;
import com.valronix.day.app.common.GPSTracker;
import com.valronix.day.app.common.Utils;
import com.valronix.day.app.dlg.MsgSendDialog;
import com.valronix.day.app.dlg.RankingRewardGuideDialog;
import com.valronix.day.app.home.fragment.PopularityListFragment;
import com.valronix.day.app.home.fragment.TabChatRoomListFragment;
import com.valronix.day.app.home.fragment.TabLiveListFragment;
import com.valronix.day.app.home.fragment.TabMoreFragment;
import com.valronix.day.app.home.fragment.TabRankingFragment;
import com.valronix.day.app.home.fragment.TabTalkListFragment;
import com.valronix.day.app.home.fragment.VideoAlarmFragment;
import com.valronix.day.app.http.CustomCallback;
import com.valronix.day.app.http.HttpService;
import com.valronix.day.app.more.FriendListActivity;
import com.valronix.day.app.more.PointChargeActivity;
import com.valronix.day.cam.Common;
import com.valronix.day.cam.MyApplication;
import com.valronix.day.cam.R;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.List;
import java.util.Locale;

import org.bradarex.apprtc.VideoChatActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity implements View.OnClickListener, BackPressCloseHandler.BackPressCloseListener {
	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null outside that span.
	 * showReviewDlg uses it as the default activity to launch from.
	 */
	private static MainActivity instance;

	/**
	 * Static, so it outlives a single activity instance; onCreate resets it before loadLayout
	 * reads it. It holds POPULARITY_LIST or VIDEOALARM_LIST and is used directly as the page
	 * position of the drawer pager.
	 */
	public static int curFragmentIdx = 0;

	private LinearLayout llSlideMenuBg;
	private TextView tvPopularityList, tvVideoAlarm;
	/**
	 * These values double as page positions in RightSlidePagerAdapter: 0 is the popularity
	 * fragment and 1 is the video alarm fragment.
	 */
	public static final int POPULARITY_LIST = 0;
	public static final int VIDEOALARM_LIST = 1;

	private BackPressCloseHandler backPressCloseHandler;
	public DrawerLayout drawerLayout;
	public View drawerView;
	private CustomViewPager vpRightSlide;
	private ViewPager vpMain;
	/**
	 * The array order is the page order. Index i of a tab view id is page i of MainPagerAdapter,
	 * and both onClick and updateMainTabs rely on this. A sixth id here would also need its own
	 * getItem case, because positions beyond 3 all fall to TabMoreFragment.
	 */
	private static final int[] MAIN_TABS = {R.id.tv_tab_live, R.id.tv_tab_talk, R.id.tv_tab_chat, R.id.tv_tab_ranking, R.id.tv_tab_more};
	/**
	 * Each fragment is created once in loadLayout. The same object is handed out by
	 * RightSlidePagerAdapter and is also called directly when the drawer opens.
	 */
	private PopularityListFragment fragmentPopularity = null;
	private VideoAlarmFragment fragmentVideoAlarm = null;
	private TextView tvMyPoint, tvUnReadNoti;

	/**
	 * These defaults are replaced by setPointData in onCreate. They are parsed with Integer when
	 * checking whether a male user calling or accepting a female user holds enough points, so the
	 * stored strings must be decimal integers.
	 */
	private String audio_price = "600";
	private String video_price = "900";
	/**
	 * Snapshot of the balance taken when a call starts in onVideoAudioChat. userPointUpdate
	 * compares the new balance against it once and then empties it. An empty value means there is
	 * no pending comparison, which is why ACT_UPDATE_MORE clears it to refresh without a toast or
	 * review dialog.
	 */
	private String mOldPoint = "";

	public static MainActivity getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		instance = this;

		// loadLayout ends in changeMenu, which reads this index to pick the drawer page and the
		// highlighted label, so the reset must come first.
		curFragmentIdx = POPULARITY_LIST;
		loadLayout();
		setPointData();

		backPressCloseHandler = new BackPressCloseHandler(this, getString(R.string.text_back_press), MainActivity.this);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Common.REQUEST_VIDEO_CHAT);
		intentFilter.addAction(Common.REQUEST_AUDIO_CHAT);
		intentFilter.addAction(Common.RESPONSE_VIDEO_CHAT);
		intentFilter.addAction(Common.RESPONSE_AUDIO_CHAT);
		intentFilter.addAction(Common.RESPONSE_VIDEO_DIALOG);
		intentFilter.addAction(Common.RESPONSE_AUDIO_DIALOG);
		intentFilter.addAction(Common.RESPONSE_VIDEO_AUDIO_END);
		intentFilter.addAction(Common.REFUSE_VIDEO_AUDIO_CHAT);
		intentFilter.addAction(Common.USER_BLOCK);
		intentFilter.addAction(Common.ACT_UPDATE_MORE);

		// Senders must hold Common.RECEIVER_PERMISSION for their broadcasts to arrive. Registering
		// before the push handling below lets the broadcast sent there reach mBroadcastReceiver.
		// This call is balanced by unregisterReceiver in onDestroy.
		registerReceiver(mBroadcastReceiver, intentFilter, Common.RECEIVER_PERMISSION, null);
		Intent intent = getIntent();
		// A launch from a call push is turned into a RESPONSE_VIDEO_DIALOG or
		// RESPONSE_AUDIO_DIALOG broadcast, so it follows the same path as the receiver branch for
		// those actions. A mode of "video" picks video and any other value picks audio. The
		// default type 0 matches none of the receiver's cases, so nothing further happens for it.
		if (intent.getBooleanExtra("push", false)) {
			String mode = intent.getStringExtra("mode");
			String sender_id = intent.getStringExtra("peer_id");
			String sender_sex = intent.getStringExtra("sex");
			String sender_nic = intent.getStringExtra("peer_nic");
			String sender_age = intent.getStringExtra("age");
			String profileimgurl = intent.getStringExtra("profileimgurl");
			String profileimgurlConfirm = intent.getStringExtra("img_confirm");
			int type = intent.getIntExtra("type", 0);

			Intent intentResp;
			if (mode.equals("video")) {
				intentResp = new Intent(Common.RESPONSE_VIDEO_DIALOG);
			} else {
				intentResp = new Intent(Common.RESPONSE_AUDIO_DIALOG);
			}

			intentResp.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
			intentResp.setPackage(getPackageName());
			intentResp.putExtra("type", type);
			intentResp.putExtra("peer_id", sender_id);
			intentResp.putExtra("sex", sender_sex);
			intentResp.putExtra("age", sender_age);
			intentResp.putExtra("profileimgurl", profileimgurl);
			intentResp.putExtra("img_confirm", profileimgurlConfirm);
			intentResp.putExtra("peer_nic", sender_nic);
			sendBroadcast(intentResp);
		} else if (intent.getBooleanExtra("isnoti", false)) {
			if (intent.getBooleanExtra("alarm", false)) {
				goNotice();
			} else {
				Intent roomIntent = new Intent(this, ChatRoomDetailActivity.class);
				roomIntent.putExtra("calluserid", getIntent().getStringExtra("calluserid"));
				startActivity(roomIntent);
			}
		}

		// This must be assigned before updateLocation, because its background thread reads
		// gpsTracker through getLastKnownLocation.
		gpsTracker = new GPSTracker(this);

		updateLocation();

		// The user joins the topic for their own sex and leaves the other one. For example, sex
		// "f" subscribes to topic_f and unsubscribes from topic_m. Any value other than "f"
		// unsubscribes from topic_f.
		FirebaseMessaging.getInstance().subscribeToTopic("topic_" + MyApplication.getUserSex());

		if (MyApplication.getUserSex().equals("f")) {
			FirebaseMessaging.getInstance().unsubscribeFromTopic("topic_m");
		} else {
			FirebaseMessaging.getInstance().unsubscribeFromTopic("topic_f");
		}
	}

	/**
	 * On every return to the screen, all posted notifications are cleared. The user is warned when
	 * incoming calls are switched off, and the unread-notice badge is shown or hidden from the
	 * stored read flag.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();

		if (!MyApplication.getUserVideoAllow().equals("y")) {
			Toast toast = Toast.makeText(MainActivity.this, "수신거부중입니다. 더보기>설정 <영상채팅 신청을 받습니다.> ON 으로 설정해야 영상,음성 요청을 받을 수 있습니다.", Toast.LENGTH_LONG);
			toast.show();
		}

		if (MyApplication.getReadNotice()) {
			tvUnReadNoti.setVisibility(View.INVISIBLE);
		} else {
			tvUnReadNoti.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressClose() {
		SharedPreferences appData = getSharedPreferences("setting", Context.MODE_PRIVATE);
		String background_call = appData.getString("background_call", "1");

		if (background_call.equals("0")) {
			setUserVideoState("0");
		} else {
			this.finish();
		}
	}

	@Override
	protected void onDestroy() {
		instance = null;
		unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		boolean closedDlg = closeAllFragmentDialog();

		if (closedDlg) {
			return;
		}

		if (drawerLayout.isDrawerOpen(drawerView)) {
			drawerLayout.closeDrawer(drawerView);
			return;
		}

		backPressCloseHandler.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// The two drawer labels call changeMenu only when the index actually changes. Any other
		// view id is treated as a possible main tab.
		switch (v.getId()) {
			case R.id.tv_popularity_list:
				if (curFragmentIdx != POPULARITY_LIST) {
					curFragmentIdx = POPULARITY_LIST;
					changeMenu();
				}
				break;
			case R.id.tv_video_alarm:
				if (curFragmentIdx != VIDEOALARM_LIST) {
					curFragmentIdx = VIDEOALARM_LIST;
					changeMenu();
				}
				break;
			case R.id.rl_notice:
				goNotice();
				break;
			case R.id.rl_menu:
				drawerLayout.openDrawer(drawerView);
				break;
			case R.id.ll_point:
				startActivity(new Intent(this, PointChargeActivity.class));
				break;
			default:
				// Tab ids are matched to pager positions by a linear search. setCurrentItem fires
				// onPageSelected, which updates the tab highlight, so the click path needs no
				// extra update.
				for (int i = 0; i < MAIN_TABS.length; i++)
					if (MAIN_TABS[i] == v.getId())
						vpMain.setCurrentItem(i);
				break;

		}
	}

	/**
	 * Every tagged dialog that is present is removed, not just the first one found. The method
	 * returns true if at least one was removed, which tells onBackPressed to stop there. Removing
	 * PopupProfileDialog also clears Common.call_id.
	 */
	private boolean closeAllFragmentDialog() {
		boolean bRet = false;

		if (getSupportFragmentManager().findFragmentByTag("ServiceCenterDialog") != null) {
			closeDialog("ServiceCenterDialog");
			bRet = true;
		}

		if (getSupportFragmentManager().findFragmentByTag("PopupProfileDialog") != null) {
			Common.call_id = "";

			closeDialog("PopupProfileDialog");
			bRet = true;
		}

		if (getSupportFragmentManager().findFragmentByTag("TalkWriteDialog") != null) {
			closeDialog("TalkWriteDialog");
			bRet = true;
		}
		if (getSupportFragmentManager().findFragmentByTag("AdDetailDialog") != null) {
			closeDialog("AdDetailDialog");
			bRet = true;
		}

		if (getSupportFragmentManager().findFragmentByTag("RankingRewardGuideDialog") != null) {
			closeDialog("RankingRewardGuideDialog");
			bRet = true;
		}

		if (getSupportFragmentManager().findFragmentByTag("MsgSendDialog") != null) {
			closeDialog("MsgSendDialog");
			bRet = true;
		}

		return bRet;
	}

	/**
	 * The order matters. tvMyPoint must be bound before updateMyPointUI. Both fragments must exist
	 * before the drawer adapter serves them. Both pagers and both labels must be ready before the
	 * final changeMenu, which uses all of them.
	 */
	private void loadLayout() {
		tvMyPoint = findViewById(R.id.tv_my_point);
		updateMyPointUI();

		findViewById(R.id.rl_notice).setOnClickListener(this);
		findViewById(R.id.rl_menu).setOnClickListener(this);
		findViewById(R.id.ll_point).setOnClickListener(this);
		tvUnReadNoti = findViewById(R.id.tv_notice_unread);

		if (this.fragmentPopularity == null)
			this.fragmentPopularity = new PopularityListFragment();
		if (this.fragmentVideoAlarm == null)
			this.fragmentVideoAlarm = new VideoAlarmFragment();

		this.tvPopularityList = findViewById(R.id.tv_popularity_list);
		this.tvPopularityList.setOnClickListener(this);

		this.tvVideoAlarm = findViewById(R.id.tv_video_alarm);
		this.tvVideoAlarm.setOnClickListener(this);

		llSlideMenuBg = findViewById(R.id.ll_sr_menu_bg);

		drawerLayout = findViewById(R.id.dl_content_bg);

		drawerView = findViewById(R.id.right_drawer);
		// Consume touches so they don't reach the content behind the drawer
		drawerView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
			@Override
			public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

			}

			@Override
			public void onDrawerOpened(@NonNull View drawerView) {
				if (fragmentPopularity != null)
					fragmentPopularity.getJjimList();
				if (fragmentVideoAlarm != null)
					fragmentVideoAlarm.getVideoAlarmList();
			}

			@Override
			public void onDrawerClosed(@NonNull View drawerView) {
			}

			@Override
			public void onDrawerStateChanged(int newState) {
			}
		});

		vpRightSlide = findViewById(R.id.vp_right_main);
		pagerAdapter = new RightSlidePagerAdapter(getSupportFragmentManager());
		vpRightSlide.setAdapter(pagerAdapter);
		// Swiping is disabled, so only the two labels switch drawer pages. An offscreen limit of 2
		// keeps both pages alive while the other is showing.
		vpRightSlide.setPagingEnabled(false);
		vpRightSlide.setOffscreenPageLimit(2);

		vpMain = findViewById(R.id.vp_main);
		vpMain.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));
		// Both swipes and tab taps reach this listener, because tab taps go through
		// setCurrentItem.
		vpMain.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updateMainTabs(position);
			}
		});
		for (int tabId : MAIN_TABS)
			findViewById(tabId).setOnClickListener(this);
		// Marks the first tab as selected to match the pager's starting page.
		updateMainTabs(0);

		changeMenu();
	}

	/**
	 * Exactly one tab view is marked selected. For example, position 2 selects tv_tab_chat and
	 * clears the other four.
	 */
	private void updateMainTabs(int position) {
		for (int i = 0; i < MAIN_TABS.length; i++)
			findViewById(MAIN_TABS[i]).setSelected(i == position);
	}

	/**
	 * A FragmentPagerAdapter asks getItem only when a page has no existing fragment, so each case
	 * builds a new tab fragment.
	 */
	private class MainPagerAdapter extends FragmentPagerAdapter {
		public MainPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return MAIN_TABS.length;
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
				case 0:
					return new TabLiveListFragment();
				case 1:
					return new TabTalkListFragment();
				case 2:
					return new TabChatRoomListFragment();
				case 3:
					return new TabRankingFragment();
				default:
					return new TabMoreFragment();
			}
		}
	}

	/**
	 * The stored balance is parsed as a long and formatted by Utils.convertCommaString. This is
	 * public so call and point refreshes elsewhere can update the header. It expects the stored
	 * string to be a decimal integer.
	 */
	public void updateMyPointUI() {
		tvMyPoint.setText(Utils.convertCommaString(Long.parseLong(MyApplication.getUserPoint())));
	}

	/**
	 * Instead of building new fragments, this adapter returns the two fields created in
	 * loadLayout. Its fixed count of 2 matches the two index constants; null is only returned for
	 * positions outside that range.
	 */
	private class RightSlidePagerAdapter extends FragmentStatePagerAdapter {
		public RightSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
				case 0:
					return fragmentPopularity;
				case 1:
					return fragmentVideoAlarm;
				default:
					return null;
			}
		}

		@Override
		public int getItemPosition(@NonNull Object object) {
			return super.getItemPosition(object);
		}
	}

	private RightSlidePagerAdapter pagerAdapter;

	/**
	 * The labels are restyled first, then the pager is moved to curFragmentIdx, and then the
	 * adapter is told to refresh its pages.
	 */
	private void changeMenu() {
		updateTopMenu();
		vpRightSlide.setCurrentItem(curFragmentIdx);
		pagerAdapter.notifyDataSetChanged();
	}

	/**
	 * The selected label is coloured color_main and the other white, and the background image
	 * switches to the matching side. An index other than the two constants leaves the styling
	 * unchanged.
	 */
	private void updateTopMenu() {
		switch (curFragmentIdx) {
			case POPULARITY_LIST: // 인기순
				this.tvPopularityList.setTextColor(getResources().getColor(R.color.color_main));
				this.tvVideoAlarm.setTextColor(getResources().getColor(android.R.color.white));
				llSlideMenuBg.setBackgroundResource(R.mipmap.btn03_l);
				break;
			case VIDEOALARM_LIST: // 부재중
				this.tvPopularityList.setTextColor(getResources().getColor(android.R.color.white));
				this.tvVideoAlarm.setTextColor(getResources().getColor(R.color.color_main));
				llSlideMenuBg.setBackgroundResource(R.mipmap.btn03_r);
				break;
		}
	}

	private void setPointData() {
		audio_price = MyApplication.getAudioPrice();
		video_price = MyApplication.getVideoPrice();
	}

	private void goNotice() {
		Intent nextIntent = new Intent(this, NoticeActivity.class);
		startActivity(nextIntent);
	}

	/**
	 * The guide is added into the dl_content_bg container under the tag that
	 * closeAllFragmentDialog looks for, so the back key removes it.
	 */
	public void showRankPointGuide() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.dl_content_bg, new RankingRewardGuideDialog(), "RankingRewardGuideDialog");
		transaction.commit();
	}

	/**
	 * A plain confirmation: OK opens the point charge screen and Cancel just closes the dialog.
	 */
	private void showChargeReqDialog() {
		new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
				.setTitle(getResources().getString(R.string.alarm))
				.setMessage(R.string.ask_point_charge)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						startActivity(new Intent(MainActivity.this, PointChargeActivity.class));
					}
				})
				.show();
	}

	/**
	 * Messaging yourself is ignored. Otherwise the user may go on if their level is above 1 or
	 * their points cover the message price. For example, at level 1 with a price of 100, a balance
	 * of 50 shows the charge dialog and a balance of 150 goes to checkOpenChat.
	 */
	public void talkButtonClick(Context pContext, String target_user_id, String target_user_nic, String target_sex, String target_age, String target_img, String target_img_confirm, String target_distance) {
		if (MyApplication.GetUserID(this).equals(target_user_id)) {
			return;
		}

		if (Integer.valueOf(MyApplication.getUserLevel()) > 1 || Integer.valueOf(MyApplication.getMsgPrice()) <= Integer.valueOf(MyApplication.getUserPoint())) {
			checkOpenChat(pContext, MyApplication.GetUserID(pContext), target_user_id, target_user_nic, target_sex, target_age, target_img, target_img_confirm, MyApplication.getMsgPrice(), target_distance);
		} else {
			showChargeReqDialog();
		}
	}

	/**
	 * The server decides whether a chat with the target is already open. A "success" result goes
	 * straight to the chat room; any other result shows MsgSendDialog on pContext's fragment
	 * manager, so pContext must be a BaseActivity. A failed request or malformed JSON opens
	 * neither.
	 */
	private void checkOpenChat(final Context pContext, String user_id, final String target_user_id, final String target_user_nic, final String target_sex, final String target_age, final String target_img, final String target_img_confirm, final String point, final String distance) {
		HttpService httpService = new HttpService(pContext);
		httpService.getCheckOpen(user_id, target_user_id, new CustomCallback() {
			@Override
			public void onResponseResult(final boolean isSuccess, final String res) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isSuccess) {
							JSONObject obj;
							try {
								obj = new JSONObject(res);
								if ("success".equals(obj.getString("result"))) {
									Intent next = new Intent(pContext, ChatRoomDetailActivity.class);
									next.putExtra("calluserid", target_user_id);
									startActivity(next);
								} else {
									FragmentTransaction transaction = ((BaseActivity) pContext).getSupportFragmentManager().beginTransaction();
									MsgSendDialog msgDlg = new MsgSendDialog();
									msgDlg.targetId = target_user_id;
									msgDlg.targetNickName = target_user_nic;
									msgDlg.targetSex = target_sex;
									msgDlg.targetAge = target_age;
									msgDlg.needPoint = point;
									msgDlg.distanceFromMe = distance;
									msgDlg.targetProfile = target_img;
									msgDlg.targetProfileConfirm = target_img_confirm;

									transaction.add(R.id.dl_content_bg, msgDlg, "MsgSendDialog");
									transaction.commit();
								}
							} catch (JSONException e) {
								Toast.makeText(pContext, e.getMessage(), Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
			}
		});

	}

	/**
	 * Callers check that the tag exists before calling, so a fragment is always found here.
	 */
	private void closeDialog(String tag) {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.remove(fragment);
		transaction.commit();
	}

	/**
	 * The receiver calls this for incoming video requests and passes true to select video mode.
	 */
	private void onRequestedVideo(String id, String user_id, String nickname, String age, String sex, String img, String img_confirm) {
		showVideoReceiveDialog(true, id, user_id, nickname, age, sex, img, img_confirm); // true:RequestedVideoChat
	}

	public void onRequestedAudio(String id, String user_id, String nickname, String age, String sex, String img, String img_confirm) {
		showVideoReceiveDialog(false, id, user_id, nickname, age, sex, img, img_confirm); // false:RequestedAudioChat
	}

	/**
	 * There are three early exits. If VideoChatActivity is in the foreground, a
	 * "busy_video_audio_chat" push goes back to the caller. If a chat instance exists but is not
	 * in the foreground, the request is dropped silently. If incoming calls are switched off, it
	 * is also dropped. Note that id is the peer_id extra and user_id is the id extra.
	 */
	public void showVideoReceiveDialog(boolean isVideoChat, String id, String user_id, String nickname, String age, String sex, String img, String img_confirm) {
		if (Utils.isForegroundActivity(getApplicationContext(), 0, VideoChatActivity.class)) {
			String user_nic = MyApplication.getUserNickName();

			sendResponseChatWorkingPush("busy_video_audio_chat", id, user_nic);
			return;
		} else if (VideoChatActivity.getInstance() != null) {
			return;
		} else if (!MyApplication.getUserVideoAllow().equals("y")) {
			return;
		}

		Intent i = new Intent(MainActivity.this, VideoReceiveDialog.class);
		i.putExtra("peer_id", id);
		i.putExtra("id", user_id);
		i.putExtra("nicname", nickname);
		i.putExtra("age", age);
		i.putExtra("sex", sex);
		i.putExtra("imgurl", img);
		i.putExtra("img_confirm", img_confirm);
		i.putExtra("is_video", isVideoChat);
		startActivity(i);
	}

	/**
	 * The calling and review dialogs are closed first, so only the chat screen remains for this
	 * call. The chat screen then gets the peer's details and the kind passed in.
	 */
	public void onVideoAudioChat(boolean isVideoChat, String session_id, String kind, String user_id, String nickname, String age, String sex, String img, String img_confirm) {
		if (VideoCallDialog.getInstance() != null) {
			VideoCallDialog.getInstance().close();
		}
		if (VideoReviewDialog.getInstance() != null) {
			VideoReviewDialog.getInstance().finish();
		}

		Intent i = new Intent(this, VideoChatActivity.class);
		i.putExtra("mode", isVideoChat ? "video" : "audio");
		i.putExtra("peerid", user_id);
		i.putExtra("peernickname", nickname);
		i.putExtra("kind", kind);
		i.putExtra("peerage", age);
		i.putExtra("peersex", sex);
		i.putExtra("peerprofileimgurl", img);
		i.putExtra("img_confirm", img_confirm);
		// The balance is recorded before the call, so the end-of-call refresh can report how many
		// points were earned or spent.
		mOldPoint = MyApplication.getUserPoint();

		// 영상채팅의 새방 여부
		if ("".equals(session_id)) {
			VideoChatActivity.isNewRoom = true;
		} else {
			VideoChatActivity.isNewRoom = false;
			i.putExtra("peer_video_sock_id", session_id);
		}

		// CLEAR_TOP together with SINGLE_TOP reuses an existing chat activity instead of stacking
		// a second one.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		startActivity(i);
	}

	/**
	 * Sends a push with the given subject, this user's id and nickname to the peer through the
	 * server. The caller does not wait for the reply.
	 */
	private void sendResponseChatWorkingPush(String subject, String mPeerUserID, String user_nik) {
		String user_id = MyApplication.GetUserID(this);
		new HttpService(this).sendFCM(subject, user_nik, user_id, "", "", mPeerUserID, new CustomCallback() {
			@Override
			public void onResponseResult(boolean isSuccess, String res) {
				if (isSuccess) {
					JSONObject obj;
					try {
						obj = new JSONObject(res);
						if ("success".equals(obj.getString("result"))) {

						}
					} catch (JSONException e) {
					}
				}
			}
		});
	}

	/**
	 * The block request is sent only after the user confirms. A success result shows the
	 * added-to-block toast; Cancel does nothing.
	 */
	public void onClickUserBlock(final String mMyUserID, final String mPeerUserID) {
		new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
				.setTitle(getResources().getString(R.string.block))
				.setMessage(getResources().getString(R.string.ask_block_user))
				.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						new HttpService(MainActivity.this).addBlockFriend(mMyUserID, mPeerUserID, new CustomCallback() {
							@Override
							public void onResponseResult(final boolean isSuccess, final String res) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (isSuccess) {
											JSONObject obj;
											try {
												obj = new JSONObject(res);
												if ("success".equals(obj.getString("result"))) {
													// 정상 처리 완료된 경우
													String msg = getResources().getString(R.string.added_to_block);

													Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
												}
											} catch (JSONException e) {
												Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
											}
										}
									}
								});
							}
						});
					}
				})
				.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

	/**
	 * Sends a text chat message to the peer through the server. From the reply, only a JSON parse
	 * error is shown to the user.
	 */
	public void sendNoticeChat(final String msg, final String peerId) {
		HttpService httpService = new HttpService(this);
		httpService.sendChat(MyApplication.GetUserID(this), peerId, "text", "no", msg, "", new CustomCallback() {
			@Override
			public void onResponseResult(final boolean isSuccess, final String res) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isSuccess) {
							JSONObject obj;
							try {
								obj = new JSONObject(res);
								if ("success".equals(obj.getString("result"))) {
									if ("block".equals(obj.getString("msg"))) {

									}
								}
							} catch (JSONException e) {
								Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
			}
		});

	}

	/**
	 * The server balance is stored and the header updated. When mOldPoint holds a snapshot, the
	 * difference is toasted once. For example, old 1000 and new 400 shows a use of 600, old 400
	 * and new 1000 shows a reserve of 600, and equal values show nothing. The review dialog opens
	 * in each of these cases.
	 */
	private void userPointUpdate() {
		HttpService httpService = new HttpService(this);
		httpService.getPointInfo(MyApplication.GetUserID(this), new CustomCallback() {
			@Override
			public void onResponseResult(final boolean isSuccess, final String res) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isSuccess) {
							JSONObject obj;
							try {
								obj = new JSONObject(res);
								if ("success".equals(obj.getString("result"))) {
									MyApplication.setUserPoint(obj.getString("point"));
									if (!"".equals(mOldPoint)) {
										int nPoint = Integer.parseInt(MyApplication.getUserPoint());
										int oPoint = Integer.parseInt(mOldPoint);
										// The snapshot is cleared before the toast, so a later
										// refresh does not report the same call again.
										mOldPoint = "";
										if (nPoint - oPoint > 0) {
											Toast.makeText(MainActivity.this, String.format(getResources().getString(R.string.total_point_reserve), (nPoint - oPoint) + ""), Toast.LENGTH_SHORT).show();
										} else if (nPoint - oPoint < 0) {
											Toast.makeText(MainActivity.this, String.format(getResources().getString(R.string.total_point_use), String.valueOf(oPoint - nPoint)), Toast.LENGTH_SHORT).show();
										}

										showReviewDlg();
									}

									updateMyPointUI();

								}
							} catch (JSONException e) {
								Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
			}
		});
	}

	/**
	 * Wrappers that only fix the mode flag for requestVideoAudioChat.
	 */
	public void requestAudioChat(String mPeerUserID, String mPeerProfileImg, String mPeerNickName, String mPeerAge, String mPeerSex, String hit, String confirm, Context pContext) {
		requestVideoAudioChat(false, pContext, mPeerUserID, mPeerProfileImg, mPeerNickName, mPeerAge, mPeerSex, hit, confirm);
	}

	public void requestVideoChat(String mPeerUserID, String mPeerProfileImg, String mPeerNickName, String mPeerAge, String mPeerSex, String hit, String confirm, Context pContext) {
		requestVideoAudioChat(true, pContext, mPeerUserID, mPeerProfileImg, mPeerNickName, mPeerAge, mPeerSex, hit, confirm);
	}

	/**
	 * Checks run in order: same-sex calls are refused, then the five-second spacing, then for a
	 * male calling a female the balance must cover the call price. Only then are open dialogs
	 * closed and the request sent.
	 */
	public void requestVideoAudioChat(final boolean isVideoChat, final Context pContext, final String mPeerUserID, final String mPeerProfileImg, final String mPeerNickName, final String mPeerAge, final String mPeerSex, final String hit, final String confirm) {
		String user_id = MyApplication.GetUserID(pContext);
		String userSex = MyApplication.getUserSex();

		if (userSex.equals(mPeerSex)) {
			Toast.makeText(pContext, getResources().getString(R.string.same_sex_va_stop), Toast.LENGTH_SHORT).show();
			return;
		}

		long now = System.currentTimeMillis();
		// Whole seconds, truncated by integer division. For example, a call 4.9 seconds after the
		// last one gives dTime 4, so the toast shows 1.
		long dTime = (now - MyApplication.mLastVchatTime) / 1000;
		long minInterval = 5;
		if (dTime < minInterval) {
			Toast toast = Toast.makeText(pContext, getString(R.string.vcall_delay_msg, ((minInterval - dTime))), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
			return;
		}
		// The timestamp is updated only after the spacing check passes, so refused attempts do not
		// extend the wait. It is set before the point check, so an attempt stopped by a low
		// balance still starts a new window.
		MyApplication.mLastVchatTime = System.currentTimeMillis();

		if (userSex.equals("m") && mPeerSex.equals("f")) {
			if (((isVideoChat) && Integer.parseInt(MyApplication.getUserPoint()) < Integer.valueOf(video_price)) ||
					((!isVideoChat) && Integer.parseInt(MyApplication.getUserPoint()) < Integer.valueOf(audio_price))) {
				showChargeReqDialog();
				return;
			}
		}

		closeAllFragmentDialog();
		String mode = "audio";
		if (isVideoChat) {
			mode = "video";
		}

		HttpService httpService = new HttpService(pContext);
		httpService.sendVideoChat(user_id, mPeerUserID, mode, "no", "", new CustomCallback() {
			@Override
			public void onResponseResult(final boolean isSuccess, final String res) {
				((BaseActivity) pContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isSuccess) {
							JSONObject obj;
							try {
								obj = new JSONObject(res);
								if ("success".equals(obj.getString("result"))) {
									// Both "videoing" and "not_video" show the busy message. Any
									// other message on success means the request went out, so the
									// calling dialog opens.
									if (obj.getString("msg").equals("videoing")) {
										Toast toast = Toast.makeText(pContext, getString(R.string.videocall_busy), Toast.LENGTH_LONG);
										toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
										toast.show();
									} else if (obj.getString("msg").equals("not_video")) {
										Toast.makeText(pContext, getResources().getString(R.string.videocall_busy), Toast.LENGTH_SHORT).show();
									} else { // 화상채팅신청되었음.
										// 화상채팅링 표시 & 취소버튼 팝업 등장.
										Intent i = new Intent(pContext, VideoCallDialog.class);
										i.putExtra("mPeerUserID", mPeerUserID);
										i.putExtra("peerprofileimgurl", mPeerProfileImg);
										i.putExtra("peersex", mPeerSex);
										i.putExtra("peerage", mPeerAge);
										i.putExtra("peernic", mPeerNickName);
										i.putExtra("hit", hit);
										i.putExtra("confirm", confirm);
										i.putExtra("is_video", isVideoChat);
										pContext.startActivity(i);
									}
								} else {
									String errMsg = "";
									if (isVideoChat) {
										errMsg = getString(R.string.fail_video_chat);
									} else {
										errMsg = getString(R.string.fail_audio_chat);
									}

									Toast.makeText(pContext, errMsg, Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								Toast.makeText(pContext, e.getMessage(), Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
			}
		});
	}

	/**
	 * All call dialogs are closed before the reason is shown. An unknown kind shows the same text
	 * as "refuse".
	 */
	private void onRefuseVideoAudioChat(String kind) {
		closeAllFragmentDialog();
		if (VideoCallDialog.getInstance() != null) {
			VideoCallDialog.getInstance().close();
		}
		if (VideoReceiveDialog.getInstance() != null) {
			VideoReceiveDialog.getInstance().close();
		}
		if (VideoReviewDialog.getInstance() != null) {
			VideoReviewDialog.getInstance().finish();
		}
		if (kind.equals("refuse")) {
			Toast toast = Toast.makeText(MainActivity.this, getString(R.string.videocall_cancel), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
		} else if (kind.equals("notenough")) {
			Toast toast = Toast.makeText(MainActivity.this, getResources().getString(R.string.man_point_empty), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
		} else if (kind.equals("busy")) {
			Toast toast = Toast.makeText(MainActivity.this, getString(R.string.videocall_busy), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
		} else if (kind.equals("not_ready")) {
			Toast toast = Toast.makeText(MainActivity.this, getString(R.string.videocall_not_ready), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
		} else {
			Toast toast = Toast.makeText(MainActivity.this, getString(R.string.videocall_cancel), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
		}
		return;
	}

	/**
	 * Routes call broadcasts. REQUEST actions are incoming calls. RESPONSE_*_CHAT starts the chat
	 * with the peer's socket id. RESPONSE_*_DIALOG carries the user's answer from the receive
	 * dialog or a push. END refreshes points after a call. REFUSE closes dialogs with a reason.
	 * USER_BLOCK ends the activity. ACT_UPDATE_MORE refreshes points with no comparison.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(Common.REQUEST_VIDEO_CHAT)) {
				String id = intent.getStringExtra("peer_id");
				String user_id = intent.getStringExtra("id");
				String nickname = intent.getStringExtra("nicname");
				String age = intent.getStringExtra("age");
				String sex = intent.getStringExtra("sex");
				// Requests carry the image under "profile_img_url", while the dialog actions use
				// "profileimgurl"; senders must use the key each branch reads.
				String img = intent.getStringExtra("profile_img_url");
				String img_confirm = intent.getStringExtra("img_confirm");

				onRequestedVideo(id, user_id, nickname, age, sex, img, img_confirm);
			} else if (action.equals(Common.REQUEST_AUDIO_CHAT)) {
				String id = intent.getStringExtra("peer_id");
				String user_id = intent.getStringExtra("id");
				String nickname = intent.getStringExtra("nicname");
				String age = intent.getStringExtra("age");
				String sex = intent.getStringExtra("sex");
				String img = intent.getStringExtra("profile_img_url");
				String img_confirm = intent.getStringExtra("img_confirm");

				onRequestedAudio(id, user_id, nickname, age, sex, img, img_confirm);
			} else if (action.equals(Common.RESPONSE_VIDEO_CHAT)) {
				closeAllFragmentDialog();

				String video_sock_id = intent.getStringExtra("videosockid");

				String mode = intent.getStringExtra("callkind");

				String age = intent.getStringExtra("age");
				String sex = intent.getStringExtra("sex");
				String img = intent.getStringExtra("profile_img_url");
				String img_confirm = intent.getStringExtra("img_confirm");
				String peerid = intent.getStringExtra("calluserid");
				String nickname = intent.getStringExtra("callnickname");

				onVideoAudioChat(true, video_sock_id, mode, peerid, nickname, age, sex, img, img_confirm);
			} else if (action.equals(Common.RESPONSE_AUDIO_CHAT)) {
				closeAllFragmentDialog();

				String video_sock_id = intent.getStringExtra("videosockid");

				String mode = intent.getStringExtra("callkind");

				String peerid = intent.getStringExtra("calluserid");
				String nickname = intent.getStringExtra("callnickname");
				String age = intent.getStringExtra("age");
				String sex = intent.getStringExtra("sex");
				String img = intent.getStringExtra("profile_img_url");
				String img_confirm = intent.getStringExtra("img_confirm");

				onVideoAudioChat(false, video_sock_id, mode, peerid, nickname, age, sex, img, img_confirm);
			} else if (action.equals(Common.RESPONSE_VIDEO_DIALOG) || action.equals(Common.RESPONSE_AUDIO_DIALOG)) {
				int type = intent.getIntExtra("type", 0);
				// One branch serves both actions; the action name alone decides video or audio.
				boolean isVideoChat = action.equals(Common.RESPONSE_VIDEO_DIALOG);
				String mPeerUserID = intent.getStringExtra("peer_id");
				String nick = intent.getStringExtra("peer_nic");

				String sex = intent.getStringExtra("sex");
				String age = intent.getStringExtra("age");
				String img = intent.getStringExtra("profileimgurl");
				String img_confirm = intent.getStringExtra("img_confirm");

				String user_id = MyApplication.GetUserID(MainActivity.this);
				String user_nic = MyApplication.getUserNickName();

				if (type == 1) { // 거절
					sendResponseChatWorkingPush("refuse_video_audio_chat", mPeerUserID, user_nic);
				} else if (type == 2) { // 차단
					onClickUserBlock(user_id, mPeerUserID);
				} else if (type == 3) { // 수락
					// When a male accepts a female caller, his points must cover the price. For
					// example, with a video price of 900 and a balance of 500, the caller gets a
					// not-enough push and a notice chat, and the user sees the charge dialog.
					int needPoint = Integer.parseInt(isVideoChat ? video_price : audio_price);

					String userSex = MyApplication.getUserSex();
					if (userSex.equals("m") && sex.equals("f")) {
						int tPoint = Integer.parseInt(MyApplication.getUserPoint());
						if (tPoint < needPoint) {
							sendResponseChatWorkingPush("refuse_video_audio_chat_notenough", mPeerUserID, user_nic);
							if (isVideoChat) {
								sendNoticeChat(getString(R.string.reject_video_chat), mPeerUserID);
							} else {
								sendNoticeChat(getString(R.string.reject_audio_chat), mPeerUserID);
							}

							showChargeReqDialog();
						} else {
							// Accepting passes an empty session id and the kind "receive", so
							// onVideoAudioChat marks the chat as a new room.
							onVideoAudioChat(isVideoChat, "", "receive", mPeerUserID, nick, age, sex, img, img_confirm);
						}
					} else {
						onVideoAudioChat(isVideoChat, "", "receive", mPeerUserID, nick, age, sex, img, img_confirm);
					}
				}
			} else if (action.equals(Common.RESPONSE_VIDEO_AUDIO_END)) {
				userPointUpdate();
			} else if (action.equals(Common.REFUSE_VIDEO_AUDIO_CHAT)) {
				String kind = intent.getStringExtra("kind");
				onRefuseVideoAudioChat(kind);
			} else if (action.equals(Common.USER_BLOCK)) {
				// The dialog cannot be cancelled, so the only way out is OK, which finishes the
				// activity.
				new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_HOLO_LIGHT)
						.setTitle(getResources().getString(R.string.alarm))
						.setMessage(R.string.stop_by_policy_violation)
						.setCancelable(false)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								MainActivity.this.finish();
							}
						}).show();
			} else if (action.equals(Common.ACT_UPDATE_MORE)) {
				mOldPoint = "";
				userPointUpdate();
			}
		}
	};

	/**
	 * Any message, whatever its contents, triggers acceptedVideoAudio. Created with no looper
	 * argument, it is bound to the thread that builds the activity.
	 */
	public Handler receiveVideoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			acceptedVideoAudio();
		}
	};

	/**
	 * Reads the four entries of VideoChatActivity.response_audio_video_chat, which must already be
	 * filled in. Entry 2 is flipped: "send" becomes "receive" and any other value becomes "send".
	 * Both a failed request and a non-success result show the same "Checking FCM." toast.
	 */
	private void acceptedVideoAudio() {
		HttpService httpService = new HttpService(MainActivity.this);
		httpService.receiveVideoChat(VideoChatActivity.response_audio_video_chat[1], MyApplication.getUserNickName(), MyApplication.GetUserID(MainActivity.this), VideoChatActivity.response_audio_video_chat[0], "send".equals(VideoChatActivity.response_audio_video_chat[2]) == true ? "receive" : "send", VideoChatActivity.response_audio_video_chat[3], new CustomCallback() {
			@Override
			public void onResponseResult(final boolean isSuccess, final String res) {
				MainActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isSuccess) {
							JSONObject obj;
							try {
								obj = new JSONObject(res);
								if ("success".equals(obj.getString("result"))) {
								} else {
									Toast.makeText(MainActivity.this, "Checking FCM.", Toast.LENGTH_SHORT).show();
								}
							} catch (JSONException e) {
								Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(MainActivity.this, "Checking FCM.", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
	}

	/**
	 * Picks the screen that launches the review dialog: ChatRoomDetailActivity first, then
	 * ProfileActivity, then FriendListActivity, and otherwise this activity. The chat room case
	 * also broadcasts CHAT_REFRESH with point "0" so that screen refreshes.
	 */
	private void showReviewDlg() {
		BaseActivity currAct = MainActivity.getInstance();

		if (ChatRoomDetailActivity.getInstance() != null) {
			currAct = ChatRoomDetailActivity.getInstance();

			Intent intent = new Intent(Common.CHAT_REFRESH);
			intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
			intent.putExtra("point", "0");
			sendBroadcast(intent);
		} else if (ProfileActivity.getInstance() != null) {
			currAct = ProfileActivity.getInstance();
		} else if (FriendListActivity.getInstance() != null) {
			currAct = FriendListActivity.getInstance();
		}

		Intent nextIntent = new Intent(currAct, VideoReviewDialog.class);
		currAct.startActivity(nextIntent);
	}

	/**
	 * The activity finishes once the server answers, whether or not the request succeeded.
	 */
	private void setUserVideoState(String state) {
		HttpService httpService = new HttpService(this);
		httpService.setUserVideoState(state, new CustomCallback() {
			@Override
			public void onResponseResult(final boolean isSuccess, final String res) {
				runOnUiThread(new Runnable() {
					public void run() {
						MainActivity.this.finish();
					}
				});
			}
		});
	}

	private GPSTracker gpsTracker;

	/**
	 * Called from the background thread that updateLocation starts.
	 */
	public Location getLastKnownLocation() {
		return gpsTracker.getLocation();
	}

	/**
	 * Runs on a background thread because geocoding blocks on a lookup. Without a location nothing
	 * is stored or sent. On a geocoding error, the coordinates are still sent with empty area
	 * names.
	 */
	public void updateLocation() {
		Thread thr = new Thread(new Runnable() {
			@Override
			public void run() {
				Location location = getLastKnownLocation();
				if (location != null) {

					MyApplication.setUserLatitude("" + location.getLatitude());
					MyApplication.setUserLongitude("" + location.getLongitude());

					String user_area1 = "";
					String user_area2 = "";
					String user_area3 = "";
					try {
						// Asks for one address in the Korean locale. Each missing part becomes "",
						// and only the admin area is also stored locally.
						Geocoder geo = new Geocoder(MainActivity.this, Locale.KOREA);
						List<Address> addrs = geo.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
						if (addrs != null && addrs.size() > 0) {
							user_area1 = addrs.get(0).getAdminArea() == null ? "" : addrs.get(0).getAdminArea();
							user_area2 = addrs.get(0).getLocality() == null ? "" : addrs.get(0).getLocality();
							user_area3 = addrs.get(0).getThoroughfare() == null ? "" : addrs.get(0).getThoroughfare();

							MyApplication.setUserLocation(user_area1);
						}
					} catch (Exception e) {
						if (Utils.isDebuggable(MainActivity.this)) {
							MainActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(MainActivity.this, "Fail to get address", Toast.LENGTH_SHORT).show();
								}
							});
						}

						e.printStackTrace();
					}
					updateLocation(location, user_area1, user_area2, user_area3);
				}
			}
		});
		thr.start();
	}

	/**
	 * Sends the three area names and the coordinates, longitude before latitude. The success or
	 * failure toasts appear only in debuggable builds.
	 */
	private void updateLocation(Location loc, String area1, String area2, String area3) {
		HttpService httpService = new HttpService(this);
		httpService.updateLocation(area1, area2, area3, loc.getLongitude() + "", loc.getLatitude() + "", new CustomCallback() {
			@Override
			public void onResponseResult(final boolean isSuccess, final String res) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isSuccess) {
							if (Utils.isDebuggable(MainActivity.this)) {
								Toast.makeText(MainActivity.this, "Success to update GPS.", Toast.LENGTH_SHORT).show();
							}
						} else {
							if (Utils.isDebuggable(MainActivity.this)) {
								Toast.makeText(MainActivity.this, "Fail to update GPS.", Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
			}
		});
	}
}
