/*
 * Checks that a TokenCodec token has 24 characters and decodes to its time only under the string
 * it was made with, and that "zz" and "ab" are refused.
 */
package com.bravolor.mainmodel.helper;

import static org.junit.Assert.*;

import org.junit.Test;

public class TokenCodecTest {
    @Test public void tokenRoundTripsOnlyUnderItsOwnSecret() {
        long time = 1_765_400_000_123L;
        String token = new TokenCodec("com.bravolor.mainmodel").encode(time);
        assertEquals(24, token.length());
        assertEquals(time, new TokenCodec("com.bravolor.mainmodel").decode(token));
        // Another string decodes without throwing, just to some other value.
        assertNotEquals(time, new TokenCodec("com.other.app").decode(token));
        assertThrows(IllegalArgumentException.class, () -> new TokenCodec("com.bravolor.mainmodel").decode("zz"));
        assertThrows(IllegalArgumentException.class, () -> new TokenCodec("ab"));
    }
}
