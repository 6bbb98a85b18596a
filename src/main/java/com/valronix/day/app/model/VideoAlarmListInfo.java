/*
 * Mutable row for a video alarm entry. All nine fields are public strings that start as empty
 * strings rather than null.
 */
package com.valronix.day.app.model;

public class VideoAlarmListInfo {
    public String uid = "";
    public String profile = "";
    public String nickname = "";
    public String statevideo = "";
    public String allow_video = "";
    public String time = "";
    public String img_confirm = "";
    public String age = "";
    public String sex = "";
}
