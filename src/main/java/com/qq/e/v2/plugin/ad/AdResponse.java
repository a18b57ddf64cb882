/*
 * Parses the ad server's JSON answer and hands out the group of ads for one position; also adds
 * the query params an ad request needs. parse must run before getRet and getGroup: until then ret
 * is 0 and getGroup gives null.
 */
package com.qq.e.v2.plugin.ad;

import com.qq.e.v2.managers.GDTADManager;
import com.qq.e.v2.net.GDTADNetRequest;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** The ad server's answer: {"ret":0,"data":{"posId":{"ret":0,"list":[ad, ...]}}} */
public final class AdResponse
{
    private int ret;
    private JSONObject data;
    
    public void parse(String json) throws JSONException
    {
        JSONObject response = new JSONObject(json);
        ret = response.getInt("ret");
        // data is optional, so an error answer such as {"ret":102006} still parses.
        data = response.optJSONObject("data");
    }
    
    public int getRet()
    {
        return ret;
    }
    
    public AdGroup getGroup(String posId) throws JSONException
    {
        // Gives null when data or the position's key is absent, or its value is not an object; a
        // present group is parsed anew on each call.
        JSONObject group = data == null ? null : data.optJSONObject(posId);
        return group == null ? null : new AdGroup(group);
    }
    
    public static void addRequestParams(GDTADNetRequest request, GDTADManager manager, String posId,
            int adType, AdFormat format)
    {
        // The app id and position id are URL-encoded here because addParam keeps values raw, e.g.
        // a position id "p 1" goes out as p+1. A null app id, as before GDTADManager.init, makes
        // the encoder throw.
        request.addParam("appid", URLEncoder.encode(manager.getAppId(), StandardCharsets.UTF_8));
        request.addParam("posid", URLEncoder.encode(posId, StandardCharsets.UTF_8));
        request.addParam("adtype", String.valueOf(adType));
        request.addParam("format", format.name());
    }
}
