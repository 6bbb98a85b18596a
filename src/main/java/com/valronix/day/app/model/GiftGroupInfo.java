package com.valronix.day.app.model;

/**
 * Plain record for one gift group: index, code, title and image value.
 */
public class GiftGroupInfo {
    public int idx;
    public String code;
    public String title;
    public String img;
}
