package com.valronix.day.app.model;

/**
 * Plain record for one gift item: index, code, title, image and integer price.
 */
public class GiftItemInfo {
    public int idx;
    public String code;
    public String title;
    public String img;
    public int price;
}
