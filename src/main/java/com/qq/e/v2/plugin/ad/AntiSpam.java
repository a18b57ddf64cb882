/*
 * Collects a view, a show time and a click time and turns them into a compact JSON string for a
 * click report.
 */
package com.qq.e.v2.plugin.ad;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/** What a click report carries to tell a person's tap from a faked one. */
public final class AntiSpam
{
    private View view;
    private long showTime;
    private long clickTime;
    
    public void setView(View view)
    {
        this.view = view;
    }
    
    public void setShowTime(long showTime)
    {
        this.showTime = showTime;
    }
    
    public void setClickTime(long clickTime)
    {
        this.clickTime = clickTime;
    }
    
    /**
     * setView must come first, or this throws; a view not yet laid out reports width and height 0,
     * and unset times are 0.
     */
    public String getInfo() throws JSONException
    {
        JSONObject info = new JSONObject();
        info.put("w", view.getWidth());
        info.put("h", view.getHeight());
        info.put("st", showTime);
        info.put("ct", clickTime);
        return info.toString();
    }
}
