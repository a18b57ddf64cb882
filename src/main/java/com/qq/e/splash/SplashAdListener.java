/*
 * Callbacks for a splash ad being shown, closed, or failing with a numeric code.
 */
package com.qq.e.splash;

public interface SplashAdListener
{
    void onAdPresent();
    
    void onAdDismissed();
    
    void onAdFailed(int errorCode);
}
