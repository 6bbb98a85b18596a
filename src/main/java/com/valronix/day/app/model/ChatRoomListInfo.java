/*
 * Holds the string fields of one chat room row, set through a nineteen-argument constructor and
 * read through getters. The read count is the only field with a setter, so it is the one value a
 * caller can change after construction.
 */
package com.valronix.day.app.model;

public class ChatRoomListInfo {

	private String mMyid;
	private String mKind;
	private String mPeerId;
	private String mPeerNickName;
	private String mPeerSex;
	private String mPeerAge;
	private String mPeerLocation;
	private String mPeerProfileImgUrl;
	private String mMemoContent;
	private String mDate;
	private String mReadCount;
	private String mBefore;
	private String mUlike;
	private String mAdmin_noread;
	private String mIsFriend;
	private String mImgConfirm;
	private String mLatitude;
	private String mLongitude;
	private String mType;

	private String mDistance;
	
	/**
	 * The parameter order differs from the field order: peer id comes second, kind third, and type
	 * last after the coordinates. Every parameter is a String, so a call in the wrong order
	 * compiles and silently stores values in the wrong fields.
	 */
	public ChatRoomListInfo(String _myid, String _peerid, String _kind, String _peernickname, String _peersex,
			String _peerage, String _peerlocation, String _peerprofileimgurl,
			String _memocontent, String _date, 
			String _readcount, String _before, String _ulike, String _adminnoread, String _isfriend, String _imgconfirm, String _latitude, String _longitude, String _type) {
		
		mMyid = _myid;
		mPeerId = _peerid;
		mKind = _kind;
		mPeerNickName = _peernickname;
		mPeerSex = _peersex;
		mPeerAge = _peerage;
		mPeerLocation = _peerlocation;
		mPeerProfileImgUrl = _peerprofileimgurl;
		mMemoContent = _memocontent;
		mDate = _date;
		mReadCount = _readcount;
		mBefore = _before;
		mUlike = _ulike;
		mAdmin_noread = _adminnoread;
		mIsFriend = _isfriend;
		mImgConfirm = _imgconfirm;
		mLatitude = _latitude;
		mLongitude = _longitude;
		mType = _type;
	}
	
	public String getType(){
		return mType;
	}

	public String getDistance(){
		return mDistance;
	}
	
	public String getImgConfirm(){
		return mImgConfirm;
	}
	public String getBefore(){
		return mBefore;
	}
	public String getMyid(){
		return mMyid;
	}
	public String getPeerId(){
		return mPeerId;
	}
	public String getKind(){
		return mKind;
	}
	public String getPeerNickName(){
		return mPeerNickName;
	}
	public String getPeerSex(){
		return mPeerSex;
	}
	/**
	 * Returns the value passed as _isfriend.
	 */
	public String getIsFriend(){
		return mIsFriend;
	}
	public String getPeerAge(){
		return mPeerAge;
	}
	public String getPeerLocation(){
		return mPeerLocation;
	}
	public String getPeerProfileImgUrl(){
		return mPeerProfileImgUrl;
	}
	public String getMemoContent(){
		return mMemoContent;
	}
	public String getDate(){
		return mDate;
	}
	public String getReadCount(){
		return mReadCount;
	}
	public String getUlike(){
		return mUlike;
	}
	public String getAdminNoRead(){
		return mAdmin_noread;
	}
	/**
	 * The only mutator in this class; it changes the read count without rebuilding the entry.
	 */
	public void setReadCount(String _readcount){
		mReadCount = _readcount;
	}
	/**
	 * The coordinates are kept as strings, so callers must parse them before using them as
	 * numbers.
	 */
	public String getLatitude(){
		return mLatitude;
	}
	public String getLongitude(){
		return mLongitude;
	}
}
