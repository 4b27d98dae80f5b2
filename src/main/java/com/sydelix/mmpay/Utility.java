/*
 * Two static encoders work over a string's UTF-8 bytes: one gives Base64 text, the other an MD5
 * digest in hex. Every Java platform must support UTF-8 and MD5, so the checked exceptions are
 * rethrown unchecked and callers need no try block.
 */
package com.sydelix.mmpay;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utility {
    /** The Base64 text (no line breaks) of the UTF-8 bytes of text. */
    public static String buildBase64(String text) {
        try {
            return Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The MD5 digest of the UTF-8 bytes of text, as lower-case hex. */
    public static String buildMD5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // & 0xff maps each byte into 0..255 and %02x pads it to two digits, so byte -1
                // gives "ff" and byte 10 gives "0a"; the 16 digest bytes always give 32
                // characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
