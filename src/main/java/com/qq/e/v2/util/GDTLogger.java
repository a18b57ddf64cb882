/*
 * Sends debug and error lines to Android's log under one tag, so they can be filtered together.
 */
package com.qq.e.v2.util;

import android.util.Log;

public final class GDTLogger
{
    private static final String TAG = "gdt_ad_mob";
    
    public static void d(String msg)
    {
        Log.d(TAG, msg);
    }
    
    public static void e(String msg)
    {
        Log.e(TAG, msg);
    }
}
