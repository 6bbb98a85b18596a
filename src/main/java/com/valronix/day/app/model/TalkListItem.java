/*
 * Holds one talk-list row as text fields, all set by the 19-argument constructor. The class has no
 * setters, so values cannot change after construction and can only be read through getters. The
 * distance field has no assignment anywhere in the class, so getDistance returns null for every
 * instance.
 */
package com.valronix.day.app.model;

public class TalkListItem {

    private String mIndex;
    private String mUserid;
    private String mNickName;
    private String mSex;
    private String mAge;
    private String mLocation;
    /**
     * No constructor argument writes this field, so it stays null.
     */
    private String mDistance;
    private String mContent;
    private String mPhotoImgUrl;
    private String mImgConfirm;
    private String mDate;
    private String mHitCount;
    private String mRecommend;
    private String mAllowChat;
    private String mCondition;
    private String mLatitude;
    private String mLongitude;
    private String mBefore;
    private String mProfileImgUrl;
    private String mProfileImgConfirm;


    /**
     * Every argument is a String, so passing two values in the wrong order still compiles.
     * imgConfirm comes right after photoImgUrl, profileImgConfirm follows profileImgUrl, and
     * latitude and longitude come last. There is no distance parameter.
     */
    public TalkListItem(String index, String uid, String nickname, String sex, String age,
                        String location, String content, String photoImgUrl, String imgConfirm, String date, String hitCount,
                        String recommend, String allowChat, String condition, String before, String profileImgUrl, String profileImgConfirm,
                        String latitude, String longitude){

        mIndex = index;
        mUserid = uid;
        mNickName = nickname;
        mSex = sex;
        mAge = age;
        mLocation = location;
        mContent = content;
        mImgConfirm = imgConfirm;
        mPhotoImgUrl = photoImgUrl;
        mDate = date;
        mHitCount = hitCount;
        mRecommend = recommend;
        mAllowChat = allowChat;
        mCondition = condition;
        mLatitude = latitude;
        mLongitude = longitude;
        mBefore = before;
        mProfileImgUrl = profileImgUrl;
        mProfileImgConfirm = profileImgConfirm;
    }

    public String getIndex() { return mIndex; }

    public String getUserid() {
        return mUserid;
    }

    public String getNickName() {
        return mNickName;
    }

    public String getSex() {
        return mSex;
    }

    public String getAge() {
        return mAge;
    }

    public String getLocation() {
        return mLocation;
    }

    /**
     * Always null, because mDistance is never assigned.
     */
    public String getDistance() { return mDistance; }

    public String getContent() {
        return mContent;
    }

    public String getPhotoImgUrl() {
        return mPhotoImgUrl;
    }

    public String getImgConfirm() {
        return mImgConfirm;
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

    public String getProfileImgConfirm() {
        return mProfileImgConfirm;
    }

    public String getLatitude() { return mLatitude; }

    public String getLongitude() { return mLongitude; }

}
