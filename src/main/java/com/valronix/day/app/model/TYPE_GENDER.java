/*
 * Gives each gender choice a fixed numeric code through getCode: MAN is 1 and WOMEN is 2.
 */
package com.valronix.day.app.model;

public enum TYPE_GENDER {
    MAN(1),
    WOMEN(2);

    private int code;

    TYPE_GENDER(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
