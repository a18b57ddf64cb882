/*
 * Adapts GDTADNetRequest to a public CallBack: the client's package-private onResponse and onError
 * are forwarded, with the status and body wrapped in a GDTPlainADNetResponse and passed along with
 * the request itself, so one callback can serve several requests. Both run on GDTADNetClient's
 * pool thread.
 */
package com.qq.e.v2.net;

public class GDTPlainADNetRequest extends GDTADNetRequest
{
    public interface CallBack
    {
        void onError(Exception e);
        
        void onResponse(GDTPlainADNetRequest request, GDTPlainADNetResponse response);
    }
    
    private final CallBack callBack;
    
    public GDTPlainADNetRequest(String url, Method method, byte[] body, CallBack callBack)
    {
        super(url, method, body);
        this.callBack = callBack;
    }
    
    @Override
    final void onError(Exception e)
    {
        callBack.onError(e);
    }
    
    @Override
    final void onResponse(int statusCode, byte[] content)
    {
        callBack.onResponse(this, new GDTPlainADNetResponse(statusCode, content));
    }
}
