package com.valronix.day.app.common;

import com.valronix.day.app.billing.Base64;
import com.valronix.day.app.billing.Base64DecoderException;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** Issue 5: the request encoding (XOR then the app's own Base64) round-trips, and bad Base64 is refused. */
public class EncryptMgrTest {

    @Test
    public void requestEncodingRoundTripsAndBadBase64IsRefused() {
        // Lengths 1..3 give two, one and no '=' of padding; Korean text is several bytes a letter.
        for (String text : new String[]{"a", "ab", "abc", "id=newevecam1&type=get_point_info", "안녕하세요 데이캠"})
            assertEquals(text, EncryptMgr.decrypt(EncryptMgr.encrypt(text)));
        assertEquals("", EncryptMgr.encrypt(""));
        assertEquals("", EncryptMgr.decrypt(null));

        // The app's Base64 is the standard alphabet with padding, both ways, for every byte value.
        byte[] all = new byte[256];
        for (int i = 0; i < all.length; i++)
            all[i] = (byte) i;
        String encoded = Base64.encode(all);
        assertEquals(java.util.Base64.getEncoder().encodeToString(all), encoded);
        try {
            assertArrayEquals(all, Base64.decode(encoded.getBytes(StandardCharsets.US_ASCII)));
        } catch (Base64DecoderException e) {
            fail(e.getMessage());
        }

        // Bad length, a character outside the alphabet, padding in the middle: each is refused.
        for (String bad : new String[]{"abc", "ab!d", "a=bc", "a==="}) {
            try {
                Base64.decode(bad.getBytes(StandardCharsets.US_ASCII));
                fail("accepted " + bad);
            } catch (Base64DecoderException expected) {
            }
        }
        assertEquals("", EncryptMgr.decrypt("not base64!"));
    }
}
