package com.valronix.day.app.billing;

/** Thrown by {@link Base64#decode(byte[])} when its input is not valid Base64. */
public class Base64DecoderException extends Exception {
    public Base64DecoderException(String message) {
        super(message);
    }
}
