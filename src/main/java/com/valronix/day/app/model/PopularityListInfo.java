package com.valronix.day.app.model;

/**
 * Mutable record for one popularity entry; every field defaults to an empty string, so none of
 * them reads as null.
 */
public class PopularityListInfo {
    public String uid = "";
    public String profile = "";
    public String nickname = "";
    public String age = "";
    public String sex = "";
    public String score = "";
    public String img_confirm = "";
}
