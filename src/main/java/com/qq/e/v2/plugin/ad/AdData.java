/*
 * One ad read from a JSON object of the server's answer: image content, click and exposure URLs
 * and billing type, all required strings. Its constructor is package-private, so only this
 * package, as AdGroup does, builds it.
 */
package com.qq.e.v2.plugin.ad;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdData
{
    private final String content;
    private final String clickUrl;
    private final String exposureUrl;
    private final String billingType;
    
    AdData(JSONObject ad) throws JSONException
    {
        // getString throws JSONException if a key is missing, so one incomplete ad fails the whole
        // parse.
        content = ad.getString("content");
        clickUrl = ad.getString("click_url");
        exposureUrl = ad.getString("exposure_url");
        billingType = ad.getString("billing_type");
    }
    
    public String getContent()
    {
        return content;
    }
    
    public String getClickUrl()
    {
        return clickUrl;
    }
    
    public String getExposureUrl()
    {
        return exposureUrl;
    }
    
    public String getBillingType()
    {
        return billingType;
    }
}
