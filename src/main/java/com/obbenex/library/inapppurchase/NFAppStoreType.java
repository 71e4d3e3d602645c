/*
 * Maps each app store kind to a fixed integer code and back, so stores can be passed as plain
 * ints.
 */
package com.obbenex.library.inapppurchase;

import android.util.Log;

public enum NFAppStoreType {
    NONE(0)
    , APPLE_APPSTORE(1)
    , GOOGLE_PLAY(2)
    , NAVER_APPSTORE(3)
    ;

    private int value = 0;

    NFAppStoreType(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return this.value;
    }

    public static NFAppStoreType getStoreType(int value)
    {
        for (NFAppStoreType type : NFAppStoreType.values()) {
            if (type.value == value) return type;
        }

        // A code with no match, such as 7, is logged and then read as NONE (0).
        Log.e(NFAppStoreType.class.getSimpleName(), "getStoreType() Undefined store type value(" + value + ")!");

        return NFAppStoreType.NONE;
    }
}
