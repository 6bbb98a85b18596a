/*
 * Holds one friend entry's string fields, set by the constructor and read through getters. It also
 * has a public mModify flag that callers can change directly.
 */
package com.valronix.day.app.model;

public class FriendListInfo {

	private String mIndex;
	private String mUserid;
	private String mNickName;
	private String mAge;
	private String mSex;
	private String mLocation;
	private String mProfileMsg;
	private String mProfileImgUrl;
	private String mLatitude;
	private String mLongitude;
	/**
	 * Public and mutable, unlike the other fields; the constructor sets it to false.
	 */
	public boolean mModify;
	private String mVideoState;
	private String mImgConfirm;
	
	private String mDistance;
	
	/**
	 * The last four arguments are video state, image confirm, latitude and longitude in that
	 * order, while the fields declare the coordinates first; every argument is a String, so a swap
	 * compiles without warning.
	 */
	public FriendListInfo(String _index, String _userid, String _nickname, String _age,
			String _sex, String _location, String _profilemsg, String _profileimgurl, String _video_state, String _img_confirm, String _latitude, String _longitude) {
		mIndex = _index;
		mUserid = _userid;
		mNickName = _nickname;
		mAge = _age;
		mSex = _sex;
		mLocation = _location;
		mProfileMsg = _profilemsg;
		mProfileImgUrl = _profileimgurl;
		mLatitude = _latitude;
		mLongitude = _longitude;
		mModify = false;
		mVideoState = _video_state;
		mImgConfirm = _img_confirm;
	}
	
	public String getVideoState(){
		return mVideoState;
	}
	
	public String getImgConfirm(){
		return mImgConfirm;
	}
	
	public String getIndex(){
		return mIndex;
	}
	
	public String getUserid(){
		return mUserid;
	}
	public String getNickName(){
		return mNickName;
	}
	public String getAge(){
		return mAge;
	}
	public String getSex(){
		return mSex;
	}
	public String getLocation(){
		return mLocation;
	}
	public String getProfileMsg(){
		return mProfileMsg;
	}
	public String getProfileImgUrl(){
		return mProfileImgUrl;
	}
	public String getDistance(){
		return mDistance;
	}
	public String getLatitude(){
		return mLatitude;
	}
	public String getLongitude(){
		return mLongitude;
	}
}
