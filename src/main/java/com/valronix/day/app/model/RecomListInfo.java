/*
 * Mutable record for a recommended-user row. Every text field starts as an empty string rather
 * than null, and ranking_num starts at 0 until a caller sets it.
 */
package com.valronix.day.app.model;

public class RecomListInfo {
    public String uid = "";
    public String profile = "";
    public String nickname = "";
    public String age = "";
    public String sex = "";
    public String state_video = "";
    public String img_confirm = "";
    public String ulike = "";
    public String distance = "";
    public String content = "";
    public String index = "";
    public String location = "";
    public String longitude = "";
    public String latitude = "";
    public int ranking_num;
}
