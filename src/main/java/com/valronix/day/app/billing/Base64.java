/*
 * Converts between bytes and standard padded Base64 text. encode packs each 3-byte group into a
 * 24-bit int and emits four 6-bit alphabet indices. decode reverses this, reading padding
 * positions as zero bits and sizing its output from the pad count.
 */
package com.valronix.day.app.billing;

/**
 * Standard Base64 (alphabet A-Z a-z 0-9 + /, '=' padding, no line breaks).
 */
public class Base64 {
    private static final char[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    private Base64() {
    }

    public static String encode(byte[] source) {
        // This capacity is the exact output length, 4 characters per started 3-byte group; for
        // example, 5 bytes give (5+2)/3*4 = 8.
        StringBuilder sb = new StringBuilder((source.length + 2) / 3 * 4);
        for (int i = 0; i < source.length; i += 3) {
            // Example: the bytes 0x4D 0x61 make n = 0x4D6100. Its 6-bit groups 19, 22 and 4 give
            // "TWE", and the missing third byte adds one '=', so the output is "TWE=".
            int n = (source[i] & 0xff) << 16;
            if (i + 1 < source.length)
                n |= (source[i + 1] & 0xff) << 8;
            if (i + 2 < source.length)
                n |= source[i + 2] & 0xff;
            sb.append(ALPHABET[(n >> 18) & 63]);
            sb.append(ALPHABET[(n >> 12) & 63]);
            sb.append(i + 1 < source.length ? ALPHABET[(n >> 6) & 63] : '=');
            sb.append(i + 2 < source.length ? ALPHABET[n & 63] : '=');
        }
        return sb.toString();
    }

    /** Decodes padded standard Base64; any other input raises Base64DecoderException. */
    public static byte[] decode(byte[] source) throws Base64DecoderException {
        int len = source.length;
        if (len % 4 != 0)
            throw new Base64DecoderException("length is not a multiple of 4: " + len);
        int pad = 0;
        // At most two '=' are counted, and only at the end. len > 0 with len % 4 == 0 makes len -
        // 2 a valid index.
        if (len > 0 && source[len - 1] == '=') {
            pad++;
            if (source[len - 2] == '=')
                pad++;
        }
        // For "TWE=" this is 4/4*3 - 1 = 2 bytes. The o < out.length checks below stop the last
        // group from writing into padded-away bytes.
        byte[] out = new byte[len / 4 * 3 - pad];
        int o = 0;
        for (int i = 0; i < len; i += 4) {
            int n = 0;
            for (int k = 0; k < 4; k++) {
                int pos = i + k;
                int v;
                if (pos >= len - pad)
                    v = 0; // trailing padding
                else if ((v = value(source[pos])) < 0)
                    throw new Base64DecoderException("bad Base64 character at " + pos);
                n = (n << 6) | v;
            }
            out[o++] = (byte) (n >> 16);
            if (o < out.length)
                out[o++] = (byte) (n >> 8);
            if (o < out.length)
                out[o++] = (byte) n;
        }
        return out;
    }

    /**
     * Returns -1 for '=' too, so padding anywhere but the end raises the exception.
     */
    private static int value(byte c) {
        if (c >= 'A' && c <= 'Z')
            return c - 'A';
        if (c >= 'a' && c <= 'z')
            return c - 'a' + 26;
        if (c >= '0' && c <= '9')
            return c - '0' + 52;
        if (c == '+')
            return 62;
        if (c == '/')
            return 63;
        return -1;
    }
}
