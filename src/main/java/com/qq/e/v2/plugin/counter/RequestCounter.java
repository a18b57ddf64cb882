/*
 * Keeps a per-day count in private shared preferences as a day stamp plus a number; reading checks
 * the stamp against today's date.
 */
package com.qq.e.v2.plugin.counter;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The number of ad requests answered today. */
public final class RequestCounter
{
    private final SharedPreferences preferences;
    
    public RequestCounter(Context context)
    {
        preferences = context.getSharedPreferences("gdt_splash_request_count", Context.MODE_PRIVATE);
    }
    
    public int getCount()
    {
        // A stamp from another day, or none, reads as 0, e.g. day 20000101 with count 7 gives 0
        // today.
        return today().equals(preferences.getString("day", null)) ? preferences.getInt("count", 0) : 0;
    }
    
    public void setCount(int count)
    {
        // apply writes to disk in the background but updates what getCount reads at once.
        preferences.edit().putString("day", today()).putInt("count", count).apply();
    }
    
    private static String today()
    {
        // The day is formatted in the default time zone, so the count rolls over at local
        // midnight; Locale.US keeps the digits ASCII.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }
}
