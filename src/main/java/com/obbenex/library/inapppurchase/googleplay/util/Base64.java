package com.obbenex.library.inapppurchase.googleplay.util;

/**
 * Plain Base64, without line breaks.
 */
public class Base64
{
    public static String encode(byte[] source)
    {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }
}
