package com.qq.e.v2.plugin;

import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** The web view that shows a splash ad's image. */
public final class SplashADImgWebview extends WebView
{
    public SplashADImgWebview(Context context)
    {
        super(context);
    }
    
    public void setClient(WebViewClient client)
    {
        setWebViewClient(client);
    }
    
    public void loadAd(String content)
    {
        String page = "<html><body style=\"margin:0\"><img src=\"" + TextUtils.htmlEncode(content)
                + "\" style=\"width:100%;height:100%\"/></body></html>";
        loadDataWithBaseURL(null, page, "text/html", "UTF-8", null);
    }
    
    // a WebView keeps touches for itself, so a tap is handed on to the OnClickListener
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
        }
        return super.onTouchEvent(event);
    }
}
