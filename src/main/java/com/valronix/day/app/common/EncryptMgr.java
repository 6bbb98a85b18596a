/*
 * Obscures strings by XORing their bytes with a fixed repeating byte key and then Base64-encoding
 * the result; decrypt reverses the two steps. Both methods cycle the same key the same way, so
 * decrypt(encrypt(s)) returns s when the default charset is UTF-8, as on Android. Both return ""
 * for null or empty input and on failure.
 */
package com.valronix.day.app.common;

import com.valronix.day.app.billing.Base64;
import com.valronix.day.app.billing.Base64DecoderException;

import java.io.UnsupportedEncodingException;

public class EncryptMgr {

    /**
     * XOR , Base64 Encoding
     */
    public static String encrypt(String msg){
        if (msg == null || msg.length() < 1)
            return "";

        try {
            byte[] keyByte = { 'P','L','A','C','E','H','O','L','D','E','R'};

            byte[] msgArr = msg.getBytes();
            byte[] resultArr = new byte[msgArr.length];
            int j = 0;

            for (int i = 0 ; i < resultArr.length ; i ++) {
                // The key index wraps, so message byte i is XORed with key byte i modulo the key
                // length; with this 11-byte key, byte 11 reuses key byte 0.
                if (j == keyByte.length)
                    j = 0;
                resultArr[i] = (byte)(msgArr[i] ^ keyByte[j]);
                j ++;
            }
            return Base64.encode(resultArr);
        } catch (Exception e){
            return "";
        }
    }

    /**
     * Base64 Decoding, XOR
     */
    public static String decrypt(String encodeMsg){
        if (encodeMsg == null || encodeMsg.length() < 1)
            return "";

        byte[] keyByte = { 'P','L','A','C','E','H','O','L','D','E','R'};
        try {
            // Whitespace around the input is trimmed before decoding; invalid Base64 raises
            // Base64DecoderException, which is caught and ends in "".
            byte[] encodeMsgArr = Base64.decode(encodeMsg.trim().getBytes("UTF-8"));
            byte[] resultArr = new byte[encodeMsgArr.length];
            int j  = 0;
            for (int i = 0 ; i < resultArr.length ; i ++) {
                if (j == keyByte.length)
                    j = 0;
                // XOR is its own inverse, so applying the same key sequence again restores the
                // original bytes.
                resultArr[i] = (byte)(encodeMsgArr[i] ^ keyByte[j]);
                j++;
            }
            return new String(resultArr, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Base64DecoderException e) {
            e.printStackTrace();
        }

        return "";
    }
}
