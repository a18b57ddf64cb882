/*
 * Holds a request's HTTP status and raw body; the body is decoded as UTF-8 only when asked, and is
 * empty when the client got a status of 400 or more.
 */
package com.qq.e.v2.net;

import java.io.IOException;

public final class GDTPlainADNetResponse
{
    private final int statusCode;
    private final byte[] content;
    
    GDTPlainADNetResponse(int statusCode, byte[] content)
    {
        this.statusCode = statusCode;
        this.content = content;
    }
    
    public int getStatusCode()
    {
        return statusCode;
    }
    
    public String getContentAsString() throws IOException
    {
        return new String(content, "UTF-8");
    }
}
