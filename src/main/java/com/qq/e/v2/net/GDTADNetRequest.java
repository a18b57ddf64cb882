/*
 * Base for an ad request: keeps a URL, an HTTP method and query params, builds the full URL for
 * GDTADNetClient, and leaves the handling of the result to subclasses through two package-private
 * callbacks.
 */
package com.qq.e.v2.net;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class GDTADNetRequest
{
    public enum Method
    {
        GET
    }
    
    private final String url;
    private final Method method;
    /**
     * Params come out in the order they were first added; adding a key again replaces its value
     * but keeps its place.
     */
    private final Map<String, String> params = new LinkedHashMap<String, String>();
    
    protected GDTADNetRequest(String url, Method method, byte[] body)
    {
        this.url = url;
        this.method = method;
    }
    
    /** Adds a query param; the value is kept as given, so callers encode it. */
    public final void addParam(String key, String value)
    {
        params.put(key, value);
    }
    
    public final String getUrlWithParas()
    {
        StringBuilder builder = new StringBuilder(url);
        char separator = url.contains("?") ? '&' : '?';
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.append(separator).append(param.getKey()).append('=').append(param.getValue());
            separator = '&';
        }
        return builder.toString();
    }
    
    final Method getMethod()
    {
        return method;
    }
    
    /**
     * These callbacks are package-private, so a concrete subclass must live in this package.
     */
    abstract void onError(Exception e);
    
    abstract void onResponse(int statusCode, byte[] content);
}
