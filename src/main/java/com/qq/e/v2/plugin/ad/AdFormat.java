/*
 * Ad formats; name() is what goes out as the format request param.
 */
package com.qq.e.v2.plugin.ad;

public enum AdFormat
{
    SPLASH
}
