/*
 * Converts bytes to and from Base64 text without line breaks, using Android's Base64.
 */
package com.dorrania.skypos;

import android.util.Base64;

class Utils {

    static String encodeBase64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    static byte[] decodeBase64(String text) {
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
