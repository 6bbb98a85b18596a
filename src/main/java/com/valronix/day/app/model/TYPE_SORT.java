/*
 * Pairs the two sort orders with numeric codes through getCode: CONNECT is 1 and POPULARITY is 2.
 */
package com.valronix.day.app.model;

public enum TYPE_SORT {
    CONNECT(1),
    POPULARITY(2);

    private int code;

    TYPE_SORT(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
