/*
 * Turns JSON chat messages into ListView rows. The first addListItem parses an array and stores
 * its entries in reverse array order. It then marks each row with three flags: whether a day
 * separator is shown, whether the row continues a group, and whether its time label is shown.
 * getView reads those flags back to lay out a sent bubble, a received bubble or a notice, while
 * the other addListItem overload replaces the whole list with notices. Only readAll calls
 * notifyDataSetChanged, so after the other mutators the caller must refresh the list.
 */
package com.valronix.day.app.home.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valronix.day.app.model.ChatContentListInfo;
import com.valronix.day.cam.MyApplication;
import com.valronix.day.cam.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatContentsListAdapter extends BaseAdapter
{
	private Activity activity;
	
	/**
	 * Rows in display order; each addListItem call rebuilds or extends this list, and getView
	 * indexes it directly by position.
	 */
	private List<ChatContentListInfo> mItems = new ArrayList<ChatContentListInfo>();

	private LayoutInflater inflater = null;
	DisplayMetrics displayMetrics;
	/**
	 * Screen width in pixels, read once at construction; bubble and photo widths in getView are
	 * fractions of it.
	 */
	private int mViewWidth;
	
	/**
	 * Shared by the profile image and both photo views; each is tagged with its row position so
	 * the listener can tell rows apart.
	 */
	private View.OnClickListener btnClickListener;
	
	/**
	 * contentsList must not be null, since equals is called on it; an empty string leaves the list
	 * empty, and anything else is parsed as a message array.
	 */
	public ChatContentsListAdapter(Activity activity, String contentsList, View.OnClickListener click)
	{
		this.activity = activity;
		
		displayMetrics = activity.getResources().getDisplayMetrics();
		mViewWidth = displayMetrics.widthPixels;
		
		btnClickListener = click;
		
		if (!contentsList.equals(""))
			addListItem(contentsList,  false);

		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * With rev false, the parsed entries go after the current rows. With rev true, the current
	 * rows are set aside and re-added after the new ones, so the new entries come first. Either
	 * way, the JSON array is read from its last element to its first. Every row, old and new, is
	 * then re-annotated, because a row's flags depend on its neighbours.
	 */
	public synchronized void addListItem(String f_list, Boolean rev)
	{
		List<ChatContentListInfo> info_array = new ArrayList<ChatContentListInfo>();
		try
		{
			JSONArray arr = new JSONArray(f_list);
			
			if (rev)
			{
				info_array.addAll(mItems);
				mItems.clear();
			}
			
			// Reading backwards means an array [a, b, c] is added as c, b, a.
			for(int i=arr.length()-1; i>=0; i--)
			{
				JSONObject f_obj = arr.getJSONObject(i);
				
				ChatContentListInfo list_info = new ChatContentListInfo(
						f_obj.getString("ind"), 
						f_obj.getString("id"),
						f_obj.getString("peer_id"),
						f_obj.getString("type"),
						f_obj.getString("kind"),
						f_obj.getString("peer_nickname"),
						f_obj.getString("peer_profile_img_url"),
						f_obj.getString("peer_profile_thumb_url"),
						f_obj.getString("content"),
						f_obj.getString("read"),
						f_obj.getString("photo_url"),
						f_obj.getString("wtime"),
						"",
						"",
						"");
				
				mItems.add(list_info);
			}
			
			if (rev)
			{
				mItems.addAll(info_array);
			}
			
			// sDate holds the previous row's full date only if that row was "send", and rDate
			// holds it only if the previous row was of another kind; the other one is blank. kDate
			// holds the last seven-character date prefix that got a separator.
			String sDate = "";
			String rDate = "";
			String kDate = "";
			
			for (int k=0; k<mItems.size(); k++)
			{
				// The flags are cleared first because rows kept from an earlier call still carry
				// their old values.
				mItems.get(k).setVisibleDate("");
				mItems.get(k).setViewType("");
				ChatContentListInfo current = mItems.get(k);
				
				// Every date string must be at least seven characters long; getView shows these
				// first seven characters in the separator and the rest as the time.
				String iDate = current.getDate().substring(0, 7);
				// A new separator starts whenever the prefix differs from the last one, and the
				// first row always differs from the empty start value. Only a row without a
				// separator can become a "child", which means it has the same kind and the same
				// full date as the row right before it.
				if (!kDate.equals(iDate))
				{
					mItems.get(k).setVisibleDate("yes");
					kDate = iDate;
				}
				else
				{
					if (current.getKind().equals("send"))
					{
						// Example: send "P1T1", send "P1T1", receive "P1T1". The second row
						// becomes a child. The third does not, because rDate was blanked when the
						// second row was a send.
						if (sDate.equals(current.getDate()))
							mItems.get(k).setViewType("child");
					}
					else
					{
						if (rDate.equals(current.getDate()))
							mItems.get(k).setViewType("child");
					}
				}
				
				if (current.getKind().equals("send"))
				{
					sDate = current.getDate();
					rDate = "";
				}
				else
				{
					sDate = "";
					rDate = current.getDate();
				}
				
				// The time flag has the form "yes|no/nextKind/nextDate", but getView only checks
				// the "yes" prefix. A row shows its time unless the next row has the same kind and
				// the same full date. So in a run of identical timestamps, only the last bubble is
				// labelled, and the last row in the list is always labelled.
				if ((mItems.size()-1) > k)
				{
					if (current.getKind().equals("send"))
					{
						if (!mItems.get(k+1).getKind().equals("send"))
						{
							mItems.get(k).setVisibleTime("yes/"+mItems.get(k+1).getKind()+"/"+mItems.get(k+1).getDate());
						}
						else
						{
							// sDate was just set to this row's date, so this compares the next
							// date with the current one.
							if (!(mItems.get(k+1).getDate().equals(sDate)))
								mItems.get(k).setVisibleTime("yes/"+mItems.get(k+1).getKind()+"/"+mItems.get(k+1).getDate());							
							else
								mItems.get(k).setVisibleTime("no/"+mItems.get(k+1).getKind()+"/"+mItems.get(k+1).getDate());
						}
					}
					else
					{
						if (mItems.get(k+1).getKind().equals("send"))
						{
							mItems.get(k).setVisibleTime("yes/"+mItems.get(k+1).getKind()+"/"+mItems.get(k+1).getDate());
						}
						else
						{
							// Same test as for sends, but rDate now holds this row's date.
							if (!(mItems.get(k+1).getDate().equals(rDate)))
								mItems.get(k).setVisibleTime("yes/"+mItems.get(k+1).getKind()+"/"+mItems.get(k+1).getDate());
							else
								mItems.get(k).setVisibleTime("no/"+mItems.get(k+1).getKind()+"/"+mItems.get(k+1).getDate());
						}
					}
				}
				else
				{
					mItems.get(k).setVisibleTime("yes");
				}
			}
		}
		catch (JSONException e)
		{
			// A malformed entry ends the parse; the items set aside with rev go back after those added.
			mItems.addAll(info_array);
		}
	}
	
	/**
	 * Replaces all rows with notice entries: the peer is set to "admin", the kind to "noti", and
	 * the date comes from the "time" field. The grouping pass is not run, so these rows keep
	 * whatever flags ChatContentListInfo starts with. A JSON error stops the parse silently and
	 * keeps the entries added so far. The list is cleared only once the outer array has parsed.
	 */
	public synchronized void addListItem(String f_list)
	{
		try
		{
			JSONArray arr = new JSONArray(f_list);
			
			mItems.clear();
			
			for(int i=arr.length()-1; i>=0; i--)
			{
				JSONObject f_obj = arr.getJSONObject(i);
				
				ChatContentListInfo list_info = new ChatContentListInfo(
						f_obj.getString("ind"), 
						MyApplication.GetUserID(activity),
						"admin",
						"",
						"noti",
						"공지사항",
						"",
						"",
						f_obj.getString("content"),
						"",
						"",
						f_obj.getString("time"),
						"",
						"",
						""
						);
				
				mItems.add(list_info);
			}
		}
		catch (JSONException e)
		{
		}
	}
	
	/**
	 * Does not notify the adapter; the caller must refresh the list itself.
	 */
	public void removeListItem()
	{
		mItems.clear();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	/**
	 * getView shows the read marker only when readShow is "1", so setting "0" hides it on every
	 * sent row.
	 */
	public void readAll()
	{
		for(int i=0; i<mItems.size(); i++)
		{
			mItems.get(i).setReadShow("0");
		}
		notifyDataSetChanged();
	}
	
	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so ids change whenever rows are prepended.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View view = convertView;
        if (view == null)
        {
            // No parent is passed, so the item layout's root layout parameters are not applied.
            view = inflater.inflate(R.layout.item_chat_room_detail_list, null);
        }
        
		TextView peer_nickname = view.findViewById(R.id.peer_nickname);
		TextView peer_content = view.findViewById(R.id.peer_chat_content);
		ImageView peer_photo = view.findViewById(R.id.peer_chat_photo);
		TextView peer_date = view.findViewById(R.id.peer_chat_date);
		RelativeLayout peer_top = view.findViewById(R.id.peer_profile_layout);
		ImageView peer_prImg = view.findViewById(R.id.peer_profile_image);
		TextView my_content = view.findViewById(R.id.my_chat_content);
		ImageView my_photo = view.findViewById(R.id.my_chat_photo);
		TextView my_date = view.findViewById(R.id.my_chat_date);
		TextView readShow = view.findViewById(R.id.read_show);
		
		LinearLayout ll_ChatContent = view.findViewById(R.id.ll_ChatContent);
        
        // Recycled views may still show a photo from an earlier row, so both are hidden first and
        // only the photo branch turns one back on.
        peer_photo.setVisibility(View.GONE);
        my_photo.setVisibility(View.GONE);
        // The profile image is tagged with its position, even on rows where it stays hidden.
        peer_prImg.setTag(position);
        peer_prImg.setOnClickListener(btnClickListener);
		
        // The icon and label are chosen only for the four call types and are used only by the
        // fallback branch below. For any other type the icon stays null, and that branch sets just
        // the empty label.
        Drawable callIcon = null;
        String callLabel = "";
		
		final ChatContentListInfo item = mItems.get(position);
		final String content = item.getChatContent();

		LinearLayout line_date = view.findViewById(R.id.ll_LineDate);
		TextView line_date_tv = view.findViewById(R.id.tv_LineDate);
		// The separator shows the first seven characters of the date; the time views below show
		// the rest.
		if (item.getVisibleDate().equals("yes"))
		{
			line_date.setVisibility(View.VISIBLE);
			line_date_tv.setText(item.getDate().substring(0, 7));
		}
		else
		{
			line_date.setVisibility(View.GONE);
		}
		
		if ("audio".equals(item.getType()))
		{
			callIcon = activity.getResources().getDrawable(R.mipmap.ic_chat_voice);
			callLabel = "음성채팅 신청";
		}
		else if ("video".equals(item.getType()))
		{
			callIcon = activity.getResources().getDrawable(R.mipmap.ic_chat_cam);
			callLabel = "영상채팅 신청";
		}
		else if ("ask_audio".equals(item.getType()))
		{
			callIcon = activity.getResources().getDrawable(R.mipmap.ic_chat_voice);
			callLabel = "음성채팅 요청";
		}
		else if ("ask_video".equals(item.getType()))
		{
			callIcon = activity.getResources().getDrawable(R.mipmap.ic_chat_cam);
			callLabel = "영상채팅 요청";
		}
		
		// Admin messages may carry a link in the form [http...]; tapping opens it
		View peer_chat_layout = view.findViewById(R.id.peer_chat_layout);
		peer_chat_layout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Example: content "a [httpX] b" opens "httpX"; the cut runs from just after "["
				// to the first "]". A "]" before "[http", a bad URI, or no activity to handle it
				// throws an exception, and the catch ignores it.
				if (item.getPeerId().equals("admin") || item.getPeerId().equals("adminchat"))
				{
					try
					{
						if (!TextUtils.isEmpty(content))
						{
							if (content.contains("[http"))
							{
								String sub = content.substring(content.indexOf("[http")+1, content.indexOf("]"));
								Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sub));
								activity.startActivity(viewIntent);
							}
						}
					}
					catch (Exception e)
					{
						
					}
				}
			}
		});
		
		// Notices reuse the peer bubble: the nickname view shows the date, there is no profile
		// header or read marker, and the width limit is 90%.
		if ("noti".equals(item.getKind()))
		{
			peer_nickname.setVisibility(View.VISIBLE);
			peer_content.setVisibility(View.VISIBLE);
			peer_date.setVisibility(View.GONE);
			peer_prImg.setVisibility(View.GONE);
			
			my_content.setVisibility(View.GONE);
			my_date.setVisibility(View.GONE);
			
			peer_top.setVisibility(View.GONE);
			readShow.setVisibility(View.GONE);
			
			peer_content.setCompoundDrawables(null, null, null, null);
			
			peer_nickname.setVisibility(View.VISIBLE);
			peer_content.setBackgroundResource(R.drawable.bg_balloon_you);
			peer_nickname.setText(item.getDate());
			peer_content.setText(content);
			// Integer division truncates first: a 1080-pixel screen gives 1080/100 = 10, and 10 ×
			// 90 = 900, not 972.
			peer_content.setMaxWidth(mViewWidth / 100 * 90);
			
			my_photo.setVisibility(View.GONE);
			peer_photo.setVisibility(View.GONE);
		}
		else
		{
			if ("send".equals(item.getKind()))
			{
				peer_nickname.setVisibility(View.GONE);
				peer_content.setVisibility(View.GONE);
				peer_date.setVisibility(View.GONE);
				peer_prImg.setVisibility(View.GONE);
				
				my_date.setVisibility(View.VISIBLE);
				
				peer_top.setVisibility(View.GONE);
				
				my_content.setCompoundDrawables(null, null, null, null);

				if (item.getViewType().equals("child"))
				{
					my_content.setBackgroundResource(R.drawable.bg_balloon_me);
				}
				else
				{
					my_content.setBackgroundResource(R.drawable.bg_balloon_me);
				}
				
				
				// A row showing its time gets a 15dp bottom gap (45px at density 3), and other
				// rows get none. The cast requires ll_ChatContent to sit inside a LinearLayout.
				if (item.getVisibleTime().startsWith("yes"))
				{
					my_date.setVisibility(View.VISIBLE);
					
					float scale = activity.getResources().getDisplayMetrics().density;
					int pixel = (int) (15 * scale);
					
					((LinearLayout.LayoutParams) ll_ChatContent.getLayoutParams()).setMargins(0, 0, 0, pixel);
				}
				else
				{
					my_date.setVisibility(View.GONE);
					
					float scale = activity.getResources().getDisplayMetrics().density;
					int pixel = (int) (0 * scale);
						
					((LinearLayout.LayoutParams) ll_ChatContent.getLayoutParams()).setMargins(0, 0, 0, pixel);
				}
				
				// INVISIBLE rather than GONE keeps the marker's space, so bubble positions do not
				// shift when messages are read.
				if ("1".equals(item.getReadShow()))
					readShow.setVisibility(View.VISIBLE);
				else
					readShow.setVisibility(View.INVISIBLE);
				
				if ("text".equals(item.getType()))
				{
					my_content.setText(content);
					String time = item.getDate().substring(7, item.getDate().length());
					my_date.setText(time);
					my_content.setVisibility(View.VISIBLE);
					my_content.setMaxWidth(mViewWidth / 100 * 70);
					
					my_photo.setVisibility(View.GONE);
					peer_photo.setVisibility(View.GONE);
				}
				else if ("photo".equals(item.getType()))
				{
					my_content.setText(content);
					String time = item.getDate().substring(7, item.getDate().length());
					my_date.setText(time);
					my_content.setVisibility(View.GONE);
					
					// Photos are drawn as squares half the screen wide.
					int photoSize = mViewWidth / 2;
					
					ViewGroup.LayoutParams params = my_photo.getLayoutParams();
					params.width = photoSize;
					params.height = photoSize;
					
					my_photo.setLayoutParams(params);
					// Cancelling matters because the view may be recycled while an earlier row's
					// load is still pending, and that load would otherwise overwrite the
					// placeholder.
					if (TextUtils.isEmpty(item.getPhotoUrl()))
					{
						Picasso.get().cancelRequest(my_photo);
						my_photo.setImageResource(R.mipmap.ic_chat_picture);
					}
					else
					{
						Picasso
							.get()
							.load(Uri.parse(item.getPhotoUrl()))
							.fit()
							.centerInside()
							.placeholder(R.mipmap.ic_chat_picture)
							.into(my_photo);
					}
					my_photo.setVisibility(View.VISIBLE);
					my_photo.setTag(position);
					my_photo.setOnClickListener(btnClickListener);
				}
				else if ("gift_send".equals(item.getType()) || "balloon_send".equals(item.getType()))
				{
					Drawable giftIcon = activity.getResources().getDrawable(R.mipmap.ic_chat_gift);
					my_content.setText(content+"를 보내셨습니다.");
					// Icons get fixed 100-pixel bounds, not density-scaled ones, because
					// setCompoundDrawables uses the bounds as they are set.
					giftIcon.setBounds(0, 0, 100, 100);
					my_content.setCompoundDrawables(giftIcon, null, null, null);
					String time = item.getDate().substring(7, item.getDate().length());
					my_date.setText(time);
					my_content.setVisibility(View.VISIBLE);
					my_content.setMaxWidth(mViewWidth / 100 * 80);
					
					my_photo.setVisibility(View.GONE);
					peer_photo.setVisibility(View.GONE);
				}
				else
				{
					my_content.setText(callLabel);
					if (callIcon != null)
					{
						callIcon.setBounds(0, 0, 100, 100);
						my_content.setCompoundDrawables(callIcon, null, null, null);
						String time = item.getDate().substring(7, item.getDate().length());
						my_date.setText(time);
						my_content.setVisibility(View.VISIBLE);
						my_content.setMaxWidth(mViewWidth / 100 * 70);
						
						my_photo.setVisibility(View.GONE);
						peer_photo.setVisibility(View.GONE);
					}
				}
			}
			else
			{
				peer_nickname.setVisibility(View.VISIBLE);
				peer_date.setVisibility(View.VISIBLE);
				peer_prImg.setVisibility(View.VISIBLE);
				
				my_content.setVisibility(View.GONE);
				my_date.setVisibility(View.GONE);
				
				peer_top.setVisibility(View.VISIBLE);
				
				readShow.setVisibility(View.GONE);

				peer_content.setCompoundDrawables(null, null, null, null);

				// A child row keeps its profile header INVISIBLE and only 10dp high, so it lines
				// up under the bubble above without repeating the avatar. A row that starts a
				// group gets the full 40dp header with the nickname.
				if (item.getViewType().equals("child"))
				{
					peer_top.setVisibility(View.INVISIBLE);
					peer_nickname.setVisibility(View.GONE);
					peer_content.setBackgroundResource(R.drawable.bg_balloon_you);
					
					float scale = activity.getResources().getDisplayMetrics().density;
					int pixel = (int) (10 * scale);
					
					peer_top.getLayoutParams().height = pixel;
				}
				else
				{
					peer_top.setVisibility(View.VISIBLE);
					peer_nickname.setVisibility(View.VISIBLE);
					peer_content.setBackgroundResource(R.drawable.bg_balloon_you);
					
					float scale = activity.getResources().getDisplayMetrics().density;
					int pixel = (int) (40 * scale);
					
					peer_top.getLayoutParams().height = pixel;
				}
				
				if (item.getVisibleTime().startsWith("yes"))
				{
					peer_date.setVisibility(View.VISIBLE);
					
					float scale = activity.getResources().getDisplayMetrics().density;
					int pixel = (int) (15 * scale);
					
					((LinearLayout.LayoutParams) ll_ChatContent.getLayoutParams()).setMargins(0, 0, 0, pixel);
				}
				else
				{
					peer_date.setVisibility(View.GONE);
					
					((LinearLayout.LayoutParams) ll_ChatContent.getLayoutParams()).setMargins(0, 0, 0, 0);
				}
				
				if ("text".equals(item.getType()))
				{
					peer_nickname.setText(item.getPeerNickName());
					peer_content.setText(content);
					String time = item.getDate().substring(7, item.getDate().length());
					peer_date.setText(time);
					peer_content.setVisibility(View.VISIBLE);
					peer_content.setMaxWidth(mViewWidth / 100 * 70);
					
					my_photo.setVisibility(View.GONE);
					peer_photo.setVisibility(View.GONE);
					
				}
				else if ("photo".equals(item.getType()))
				{
					peer_nickname.setText(item.getPeerNickName());
					peer_content.setText(content);
					String time = item.getDate().substring(7, item.getDate().length());
					peer_date.setText(time);
					peer_content.setVisibility(View.GONE);
					
					int photoSize = mViewWidth / 2;
					
					ViewGroup.LayoutParams params = peer_photo.getLayoutParams();
					params.width = photoSize;
					params.height = photoSize;
					
					peer_photo.setLayoutParams(params);
					if (TextUtils.isEmpty(item.getPhotoUrl()))
					{
						Picasso.get().cancelRequest(peer_photo);
						peer_photo.setImageResource(R.mipmap.ic_chat_picture);
					}
					else
					{
						Picasso
							.get()
							.load(Uri.parse(item.getPhotoUrl()))
							.fit()
							.centerInside()
							.placeholder(R.mipmap.ic_chat_picture)
							.into(peer_photo);
					}
					peer_photo.setVisibility(View.VISIBLE);
					peer_photo.setTag(position);
					peer_photo.setOnClickListener(btnClickListener);
				}
				else if ("gift_send".equals(item.getType()) || "balloon_send".equals(item.getType()))
				{
					Drawable giftIcon = activity.getResources().getDrawable(R.mipmap.ic_chat_gift);
					peer_content.setText(content+"가 도착하였습니다.");
					giftIcon.setBounds(0, 0, 100, 100);
					peer_content.setCompoundDrawables(giftIcon, null, null, null);
					String time = item.getDate().substring(7, item.getDate().length());
					peer_date.setText(time);
					peer_content.setVisibility(View.VISIBLE);
					peer_content.setMaxWidth(mViewWidth / 100 * 80);
					
					my_photo.setVisibility(View.GONE);
					peer_photo.setVisibility(View.GONE);
				}
				else
				{
					peer_nickname.setText(item.getPeerNickName());
					peer_content.setText(callLabel);
					if (callIcon != null)
					{
						callIcon.setBounds(0, 0, 100, 100);
						peer_content.setCompoundDrawables(callIcon, null, null, null);
						String time = item.getDate().substring(7, item.getDate().length());
						peer_date.setText(time);
						peer_content.setVisibility(View.VISIBLE);
						peer_content.setMaxWidth(mViewWidth / 100 * 70);
						
						my_photo.setVisibility(View.GONE);
						peer_photo.setVisibility(View.GONE);
					}
				}
			}
			
			// 프로필 이미지
			Picasso.get().cancelRequest(peer_prImg);
			// For both admin ids, the fixed nickname overrides the one set from the item above.
			if (item.getPeerId().equals("admin"))
			{
				peer_prImg.setImageResource(R.mipmap.ic_launcher);
				peer_nickname.setText("=알림=");
			}
			else if (item.getPeerId().equals("adminchat"))
			{
				peer_prImg.setImageResource(R.mipmap.ic_launcher);
				peer_nickname.setText("영자");
			}
			else
			{
				if (TextUtils.isEmpty(item.getPeerProfileImgUrl()))
				{
					peer_prImg.setImageResource(R.mipmap.ic_profile_default);
				}
				else
				{
					Picasso
						.get()
						.load(Uri.parse(item.getPeerProfileImgUrl()))
						.fit()
						.placeholder(R.mipmap.ic_profile_default)
						.into(peer_prImg);
				}
			}
		}
		
		// Each zoom badge follows its photo view, which the type branches above have already shown
		// or hidden.
		if (my_photo.getVisibility() == View.GONE)
			view.findViewById(R.id.iv_my_zoom).setVisibility(View.GONE);
		else
			view.findViewById(R.id.iv_my_zoom).setVisibility(View.VISIBLE);
		
		if (peer_photo.getVisibility() == View.GONE)
			view.findViewById(R.id.iv_peer_zoom).setVisibility(View.GONE);
		else
			view.findViewById(R.id.iv_peer_zoom).setVisibility(View.VISIBLE);
		
		return view;
	}
}
