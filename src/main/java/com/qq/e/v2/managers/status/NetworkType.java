/*
 * Network kinds, each with a bit value that SM ORs into a mask.
 */
package com.qq.e.v2.managers.status;

public enum NetworkType
{
    NONE(0),
    WIFI(1),
    MOBILE(2),
    OTHER(4);
    
    private final int permValue;
    
    NetworkType(int permValue)
    {
        this.permValue = permValue;
    }
    
    public int getPermValue()
    {
        return permValue;
    }
}
