/*
 * Gives each talk-menu filter a fixed integer code through getCode, running from none at 0 to me
 * at 5.
 */
package com.valronix.day.app.model;

public enum TYPE_MENU_TALK {

    none(0),
    all(1),
    district(2),
    city(3),
    near(4),
    me(5);

    private int code;

    TYPE_MENU_TALK(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
