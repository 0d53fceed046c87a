package com.weltelio.dingdong.lib.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import xyz.solririo.lib.android.notify_mqtt.UniquePsuedoID;

public class HashUtil {
    public static String getUniquePsuedoID() {
        return UniquePsuedoID.getUniquePsuedoID();
    }

    /**
     * Lowercase hex MD5 of the text.
     */
    public static String getHash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
