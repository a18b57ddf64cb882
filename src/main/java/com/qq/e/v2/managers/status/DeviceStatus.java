/*
 * Reports the device's current network as a NetworkType, asking the connectivity service anew on
 * each call rather than caching.
 */
package com.qq.e.v2.managers.status;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class DeviceStatus
{
    private final Context context;
    
    /**
     * GDTADManager passes the application context here.
     */
    public DeviceStatus(Context context)
    {
        this.context = context;
    }
    
    public NetworkType getNetworkType()
    {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, counts as NONE.
        if (info == null || !info.isConnected()) {
            return NetworkType.NONE;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NetworkType.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return NetworkType.MOBILE;
            // Any other connection type, such as ethernet, maps to OTHER.
            default:
                return NetworkType.OTHER;
        }
    }
}
