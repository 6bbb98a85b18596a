package com.valronix.day.app.model;

/**
 * Holds one charge option, made of an id and integer point, extra point and money amounts, all set
 * by the constructor.
 */
public class PointChargeItemInfo {
    public String uid;
    public int point;
    public int extraPoint;
    public int money;

    public PointChargeItemInfo(String uid, int point, int extraPoint, int money)
    {
        this.uid = uid;
        this.point = point;
        this.extraPoint = extraPoint;
        this.money = money;
    }
}
