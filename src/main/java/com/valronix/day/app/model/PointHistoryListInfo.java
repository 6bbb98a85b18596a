package com.valronix.day.app.model;

/**
 * Holds one point history entry as seven strings that are fixed at construction and exposed only
 * through getters.
 */
public class PointHistoryListInfo {
	private String mIndex;
	private String mKind;
	private String mStates;
	private String mPoints;
	private String mAfter_Points;
	private String mEvent_time;
	private String mMemo;
	
	public PointHistoryListInfo(String _index, String _kind, String _states,
			String _points, String _after_points, String _event_time, String _memo) {
		mIndex = _index;
		mKind = _kind;
		mStates = _states;
		mPoints = _points;
		mAfter_Points = _after_points;
		mEvent_time = _event_time;
		mMemo = _memo;
		

	}
	
	public String getIndex(){
		return mIndex;
	}
	public String getKind(){
		return mKind;
	}
	/**
	 * Getter names differ from the fields they read: getStatus reads mStates and getPoint reads
	 * mPoints.
	 */
	public String getStatus(){
		return mStates;
	}
	public String getPoint(){
		return mPoints;
	}
	/**
	 * Returns the after-points value exactly as it was passed, as a string with no numeric check.
	 */
	public String getAfterPoint(){
		return mAfter_Points;
	}
	public String getEventTime(){
		return mEvent_time;
	}
	public String getMemo(){
		return mMemo;
	}
}
