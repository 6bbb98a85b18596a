/*
 * Mutable review row whose text fields start as empty strings and whose star rating starts at 0.
 */
package com.valronix.day.app.model;

public class ReviewListInfo {
    public String uid = "";
    public String profile = "";
    public String before_time = "";
    public String seconds= "";
    public String name = "";
    public String review = "";
    public float star = 0;
}
