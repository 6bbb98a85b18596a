package com.valronix.day.app.model;

/**
 * Plain record for one gift brand: index, code, title and image value.
 */
public class GiftBrandInfo {
    public int idx;
    public String code;
    public String title;
    public String img;
}
