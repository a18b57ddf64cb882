/*
 * Process-wide holder, created eagerly, of the plug-in's settings, device status and app id. init
 * must run before getDeviceStatus or getAppId return anything but null. A later init replaces
 * both, while the settings object is made once and lasts as long as the instance.
 */
package com.qq.e.v2.managers;

import android.content.Context;

import com.qq.e.v2.managers.status.DeviceStatus;

public final class GDTADManager
{
    private static final GDTADManager instance = new GDTADManager();
    private final SM sm = new SM();
    private DeviceStatus deviceStatus;
    private String appId;
    
    public static GDTADManager getInstance()
    {
        return instance;
    }
    
    public void init(Context context, String appId)
    {
        // Keeps the application context, so this long-lived singleton never holds on to an
        // activity that was passed in.
        this.deviceStatus = new DeviceStatus(context.getApplicationContext());
        this.appId = appId;
    }
    
    public SM getSM()
    {
        return sm;
    }
    
    public DeviceStatus getDeviceStatus()
    {
        return deviceStatus;
    }
    
    public String getAppId()
    {
        return appId;
    }
}
