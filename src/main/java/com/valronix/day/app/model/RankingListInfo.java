/*
 * Holds one ranking-list row as text fields, all set once by the 23-argument constructor and read
 * back through getters. The only change after construction is setUserLike, which bumps the like
 * count stored as decimal text. No code in this class assigns the distance field, so getDistance
 * returns null for every instance.
 */
package com.valronix.day.app.model;

public class RankingListInfo {

    private String mIndex;
    private String mUserid;
    private String mNickName;
    private String mSex;
    private String mAge;
    private String mLocation;
    /**
     * No constructor argument or setter writes this field, so it stays null.
     */
    private String mDistance;
    private String mContent;
    private String mPhotoImgUrl;
    private String mDate;
    private String mHitCount;
    private String mRecommend;
    private String mAllowChat;
    private String mCondition;
    private String mBefore;
    private String mProfileImgUrl;
    private String mUserLike;
    private String mPhotoImgConfirm;
    private String mProfileImgConfirm;
    private String mStatevideo;
    private String mPoint;
    /**
     * Filled from the constructor's rank argument.
     */
    private String mPrevRank;

    private String mLatitude;
    private String mLongitude;

    /**
     * Every argument is a String, so passing two values in the wrong order still compiles; callers
     * must follow this exact order. There is no distance parameter, and rank is stored as
     * mPrevRank.
     */
    public RankingListInfo(String index, String userid, String nickname, String sex, String age, String location,
                           String content, String photoImgUrl, String date, String hitCount, String recommend, String allowChat,
                           String condition, String before, String profileImgUrl, String userLike, String photoImgConfirm,
                           String profileImgConfirm, String Statevideo, String point, String rank, String latitude, String longitude){

        mIndex = index;
        mUserid = userid;
        mNickName = nickname;
        mSex = sex;
        mAge = age;
        mLocation = location;
        mContent = content;
        mPhotoImgUrl = photoImgUrl;
        mDate = date;
        mHitCount = hitCount;
        mRecommend = recommend;
        mAllowChat = allowChat;
        mCondition = condition;
        mBefore = before;
        mProfileImgUrl = profileImgUrl;
        mUserLike = userLike;
        mPhotoImgConfirm = photoImgConfirm;
        mProfileImgConfirm = profileImgConfirm;
        mStatevideo = Statevideo;
        mPoint = point;
        mPrevRank = rank;
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public String getIndex() { return mIndex; }

    public String getUserid() {
        return mUserid;
    }

    public String getNickName() {
        return mNickName;
    }

    public String getPrevRank(){
        return mPrevRank;
    }

    public String getSex() {
        return mSex;
    }

    public String getPoint() { return mPoint;}

    public String getAge() {
        return mAge;
    }

    public String getLocation() {
        return mLocation;
    }

    public String getContent() {
        return mContent;
    }

    public String getPhotoImgUrl() {
        return mPhotoImgUrl;
    }

    public String getDate() { return mDate; }

    public String getHitCount() { return mHitCount; }

    public String getRecommend() { return mRecommend; }

    public String getAllowChat() { return mAllowChat; }

    public String getCondition() { return mCondition; }

    public String getBefore() {
        return mBefore;
    }

    public String getProfileImgUrl() {
        return mProfileImgUrl;
    }

    public String getUserLike() { return mUserLike; }

    public String getPhotoImgConfirm() {
        return mPhotoImgConfirm;
    }

    public String getProfileImgConfirm() {
        return mProfileImgConfirm;
    }

    /**
     * Returns the value passed to the constructor as Statevideo.
     */
    public String getVideoState() {
        return mStatevideo;
    }

    /**
     * Parses the stored count as a decimal int and adds one, for example "7" becomes "8". A null
     * or non-numeric value throws NumberFormatException. "2147483647" wraps to "-2147483648".
     */
    public void setUserLike(){
        int like = Integer.parseInt(mUserLike) + 1;
        // Concatenating with the empty string turns the int back into text, so the field stays a
        // String like the rest.
        mUserLike = "" + like;
    }

    /**
     * Always null, because mDistance is never assigned.
     */
    public String getDistance(){
        return mDistance;
    }

    public String getLatitude(){
        return mLatitude;
    }

    public String getLongitude() { return mLongitude; }
}
