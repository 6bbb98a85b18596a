package com.valronix.day.app.model;

/**
 * Mutable record for one live list entry; every field starts as an empty string, so fields that
 * are never set read as empty rather than null.
 */
public class LiveListInfo {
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
}
