/*
 * Holds fifteen string fields for one chat entry, set once through the positional constructor and
 * read through getters. Only the read marker, view type, visible date and visible time have
 * setters, so those four can change after construction while the rest stay fixed.
 */
package com.valronix.day.app.model;

public class ChatContentListInfo {
	
	private String mInd;
	private String mMyid;
	private String mPeerId;
	private String mType;
	private String mKind;
	private String mPeerNickName;
	private String mPeerProfileImgUrl;
	private String mPeerProfileThumbUrl;
	private String mChatContent;
	private String mReadShow;
	private String mPhotoUrl;
	private String mDate;
	private String mViewType;
	private String mVisibleDate;
	private String mVisibleTime;
	
	/**
	 * Arguments are assigned strictly by position, and all of them are Strings, so a call that
	 * swaps two neighbours, such as peer id and type, still compiles but stores the values in the
	 * wrong fields.
	 */
	public ChatContentListInfo(String _ind, String _myid, String _peerid, String _type, String _kind, String _peernickname, String _peerprofileimgurl,
			String _peerprofilethumburl, String _content, String _readshow, String _photourl, String _date, String _view_type, String _visibledate, String _visibletime) {
		
		mInd = _ind;
		mMyid = _myid;
		mPeerId = _peerid;
		mType = _type;
		mKind = _kind;
		mPeerNickName = _peernickname;
		mPeerProfileImgUrl = _peerprofileimgurl;
		mPeerProfileThumbUrl = _peerprofilethumburl;
		mChatContent = _content;
		mReadShow = _readshow;
		mPhotoUrl = _photourl;
		mDate = _date;
		mViewType = _view_type;
		mVisibleDate = _visibledate;
		mVisibleTime = _visibletime;
	}

	public String getInd(){
		return mInd;
	}
	
	public String getMyid(){
		return mMyid;
	}
	public String getPeerId(){
		return mPeerId;
	}
	public String getType(){
		return mType;
	}
	public String getKind(){
		return mKind;
	}
	public String getPeerNickName(){
		return mPeerNickName;
	}
	public String getPeerProfileImgUrl(){
		return mPeerProfileImgUrl;
	}
	public String getPeerProfileThumbUrl(){
		return mPeerProfileThumbUrl;
	}
	public String getChatContent(){
		return mChatContent;
	}
	public String getReadShow(){
		return mReadShow;
	}
	/**
	 * Lets the read marker be updated in place without rebuilding the entry.
	 */
	public void setReadShow(String _readshow){
		mReadShow = _readshow;
	}
	public String getPhotoUrl(){
		return mPhotoUrl;
	}
	public String getDate(){
		return mDate;
	}
	public String getViewType(){
		return mViewType;
	}
	public void setViewType(String _type){
		mViewType = _type;
	}
	public String getVisibleDate(){
		return mVisibleDate;
	}
	public void setVisibleDate(String _date){
		mVisibleDate = _date;
	}
	public String getVisibleTime(){
		return mVisibleTime;
	}
	public void setVisibleTime(String _time){
		mVisibleTime = _time;
	}
}
