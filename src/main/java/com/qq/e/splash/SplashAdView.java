/*
 * A layout whose constructor sets up the shared GDTADManager with the caller's context and app id
 * before anything else uses it.
 */
package com.qq.e.splash;

import android.content.Context;
import android.widget.RelativeLayout;

import com.qq.e.v2.managers.GDTADManager;

public class SplashAdView extends RelativeLayout
{
    public SplashAdView(Context context, String appId, String posId)
    {
        super(context);
        GDTADManager.getInstance().init(context, appId);
    }
}
