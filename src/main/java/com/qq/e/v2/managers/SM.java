/*
 * Fills a map with fixed integer values under short keys and looks them up by key. Only classes in
 * this package, such as GDTADManager, can construct it.
 */
package com.qq.e.v2.managers;

import com.qq.e.v2.managers.status.NetworkType;

import java.util.HashMap;
import java.util.Map;

/** The plug-in's settings, from built-in defaults. */
public final class SM
{
    private final Map<String, Integer> settings = new HashMap<String, Integer>();
    
    SM()
    {
        int connected = 0;
        for (NetworkType type : NetworkType.values()) {
            // The NetworkType values are distinct bits, so OR-ing all of them gives 1|2|4 = 7;
            // NONE adds nothing.
            connected |= type.getPermValue();
        }
        settings.put("spl_conn", connected);
        settings.put("spl_maxrn", Integer.MAX_VALUE);
        settings.put("spl_ltime", 2000);
        settings.put("spl_exptime", 5000);
    }
    
    public Integer getInteger(String key)
    {
        // A key not set here gives null, which throws if it is unboxed into an int.
        return settings.get(key);
    }
}
