/*
 * Turns a long id into a 24-character hex token and back. encode picks a random 32-bit nonce and
 * XORs the id with a 64-bit value derived from the nonce and the secret. It writes the nonce as 8
 * hex digits followed by the result as 16. decode reads both back and XORs again with the same
 * derived value, so decoding with the same secret returns the original id.
 */
package com.bravolor.mainmodel.helper;

import java.util.Random;

public class TokenCodec {
    private static Random random;

    static {
        random = new Random();
    }

    private String secret;

    public TokenCodec(String secret) {
        if (secret.length() < 4)
            throw new IllegalArgumentException("Secret is too short");

        this.secret = secret;
    }

    private long hashNonce(int nonce) {
        String nonceString = Integer.toString(nonce);
        int h1 = (nonceString + secret).hashCode();
        int h2 = (secret + nonceString).hashCode();

        return (((long) h1) << 32L) | h2;
    }

    public long decode(String token) {
        if (token.length() != 24)
            throw new IllegalArgumentException("");

        long nonce;
        long code;

        try {
            // The 16 code digits are parsed as two 8-digit halves, because a single value above
            // Long.MAX_VALUE would fail parseLong. The later (int) cast brings back a negative
            // nonce from its 8-digit hex form.
            nonce = Long.parseLong(token.substring(0, 8), 16);
            code = (Long.parseLong(token.substring(8, 16), 16) << 32) | Long.parseLong(token.substring(16), 16);
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException(ex.getMessage());
        }

        return hashNonce((int) nonce) ^ code;
    }

    public String encode(long id) {
        int nonce = random.nextInt();
        long code = hashNonce(nonce) ^ id;
        return String.format("%08x%016x", nonce, code);
    }
}
