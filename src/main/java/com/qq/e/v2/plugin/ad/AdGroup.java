/*
 * The ads for one position: a required ret code and the AdData built from each entry of an
 * optional list array.
 */
package com.qq.e.v2.plugin.ad;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class AdGroup
{
    private final int ret;
    private final List<AdData> ads = new ArrayList<AdData>();
    
    AdGroup(JSONObject group) throws JSONException
    {
        ret = group.getInt("ret");
        // A missing or non-array list leaves ads empty rather than throwing, but one bad entry
        // still throws.
        JSONArray list = group.optJSONArray("list");
        for (int i = 0; list != null && i < list.length(); i++) {
            ads.add(new AdData(list.getJSONObject(i)));
        }
    }
    
    public int getRet()
    {
        return ret;
    }
    
    public List<AdData> getAds()
    {
        // Returns the list itself, so changes by the caller show here.
        return ads;
    }
}
