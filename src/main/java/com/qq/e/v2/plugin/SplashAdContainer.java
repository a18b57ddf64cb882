/*
 * Fetches one splash ad from the ad server, shows its content in a web view inside a
 * caller-supplied container for a configured time, and reports the click and exposure back to the
 * server. fetchAndShowIn checks the network mask and the request count limit, then sends the
 * request. On success, the first ad's content is loaded into the web view on the main thread. When
 * that page finishes, showWhenLoading moves this view into the container, switches to Playing and
 * schedules hiding after displayDuration. Hiding this view or its window calls finishPlay, which
 * sends a single exposure report, calls onAdDismissed and detaches the view, while failures and
 * the load timeout go through notifyFailed. The shared state field keeps these callbacks in the
 * order Init, Loading, Playing, Finish.
 */
package com.qq.e.v2.plugin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.qq.e.splash.SplashAdListener;
import com.qq.e.splash.SplashAdView;
import com.qq.e.v2.managers.GDTADManager;
import com.qq.e.v2.managers.status.NetworkType;
import com.qq.e.v2.net.GDTADNetClient;
import com.qq.e.v2.net.GDTADNetRequest;
import com.qq.e.v2.net.GDTPlainADNetRequest;
import com.qq.e.v2.net.GDTPlainADNetResponse;
import com.qq.e.v2.plugin.ad.AdData;
import com.qq.e.v2.plugin.ad.AdFormat;
import com.qq.e.v2.plugin.ad.AdGroup;
import com.qq.e.v2.plugin.ad.AdResponse;
import com.qq.e.v2.plugin.ad.AntiSpam;
import com.qq.e.v2.plugin.counter.RequestCounter;
import com.qq.e.v2.util.GDTLogger;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;

public final class SplashAdContainer extends SplashAdView
{
    
    /**
     * Lifecycle of one fetch: fetchAndShowIn sets Loading, showWhenLoading sets Playing, and
     * finishPlay or notifyFailed sets Finish; most callbacks act only in one particular state.
     */
    enum PlayState
    {
        Init,
        Loading,
        Playing,
        Finish
    }
    
    PlayState state = PlayState.Init;
    ViewGroup container;
    AdData adData = null;
    private int adType = 2;
    /**
     * Milliseconds allowed between sending the request and showing the ad; each fetch replaces
     * this default with the "spl_ltime" setting.
     */
    private int loadTimeout = 2000;
    /**
     * Milliseconds the ad stays visible before the view hides itself; each fetch replaces this
     * default with the "spl_exptime" setting.
     */
    int displayDuration = 5000;
    /**
     * Time the ad became visible; it also serves as a token so that a hide timer from an earlier
     * showing cannot hide a later one.
     */
    long presentTime;
    private long playTime;
    SplashAdListener adListener;
    final String posId;
    SplashADImgWebview webView;
    /**
     * Timestamp taken just before the ad request is queued.
     */
    long fetchTime;
    AntiSpam antiSpam;
    RequestCounter requestCounter;
    /**
     * Set by the first click so that further clicks during the same fetch are ignored;
     * fetchAndShowIn clears it.
     */
    boolean clicked;
    /**
     * Ensures at most one exposure report per fetch; fetchAndShowIn clears it.
     */
    private boolean exposed = false;
    /**
     * Static, so it is shared by every instance in the process; it is incremented per exposure
     * report and sent as the "time" parameter.
     */
    private static int exposureCount = 0;
    
    /**
     * Starts GONE so nothing appears until showWhenLoading makes it visible, then builds the web
     * view with its click and page-load handlers and attaches it to fill this view.
     */
    public SplashAdContainer(Context context, String appId, String posId)
    {
        super(context, appId, posId);
        this.posId = posId;
        setVisibility(View.GONE);
        setPadding(0, 0, 0, 0);
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        webView = new SplashADImgWebview(getContext());
        webView.setOnClickListener(new OnClickListener()
        {
            @Override
            public final void onClick(View v)
            {
                // Only the first click is handled, and the anti-spam click time is recorded before
                // getInfo builds the string sent with the click.
                if (!clicked) {
                    antiSpam.setClickTime(System.currentTimeMillis());
                    clicked = true;
                    GDTLogger.d("clicking ad");
                    GDTPlainADNetRequest request =
                            new GDTPlainADNetRequest(adData.getClickUrl(), GDTADNetRequest.Method.GET, null,
                                    new GDTPlainADNetRequest.CallBack()
                                    {
                                        @Override
                                        public final void onError(Exception e)
                                        {
                                            GDTLogger.d("Error: Click CGI responsed failed.");
                                        }
                                        
                                        @Override
                                        public final void onResponse(GDTPlainADNetRequest request,
                                                GDTPlainADNetResponse response)
                                        {
                                            if (response.getStatusCode() != 200) {
                                                GDTLogger.d("Error: Click CGI Status Code:"
                                                        + response.getStatusCode());
                                            }
                                            
                                        }
                                    });
                    // If encoding the anti-spam info fails, the error is only logged and the click
                    // still goes out without the "s" parameter.
                    try {
                        request.addParam("s", URLEncoder.encode(antiSpam.getInfo(), "UTF-8"));
                    } catch (Exception e) {
                        GDTLogger
                                .d("Error: Exception ocurred when generate click anti spam info");
                    }
                    // cpc ads are opened in the browser, others are reported in the background
                    boolean isBrowser = adData.getBillingType().equals("cpc");
                    if (isBrowser) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        // The browser is given the full click URL with its parameters, so the
                        // click is reported by the browser's own request rather than by the net
                        // client.
                        intent.setData(Uri.parse(request.getUrlWithParas()));
                        getContext().startActivity(intent);
                    } else {
                        GDTADNetClient.getInstance().excute(request, GDTADNetClient.Priority.High);
                    }
                }
            }
        });
        webView.setClient(new WebViewClient()
        {
            @Override
            public final void onPageFinished(WebView webView, String url)
            {
                // If automatic image loading is off, it is switched on once the page has finished,
                // so images load after the page itself.
                if (!webView.getSettings().getLoadsImagesAutomatically()) {
                    webView.getSettings().setLoadsImagesAutomatically(true);
                }
                // A finished page is the trigger to show the ad; showWhenLoading does nothing
                // unless the state is still Loading, so a page that finishes after a timeout or
                // failure stays hidden.
                showWhenLoading(SplashAdContainer.this);
                super.onPageFinished(webView, url);
            }
        });
        // AntiSpam is given the web view and later the show and click times, and its info string
        // is attached to the click request.
        antiSpam = new AntiSpam();
        antiSpam.setView(webView);
        // Holds the number of successful ad responses, which fetchAndShowIn compares with the
        // "spl_maxrn" limit.
        requestCounter = new RequestCounter(getContext());
        addView(webView, layoutParams);
    }
    
    /**
     * Acts only from Playing, so when the view and its window are both hidden, the repeated
     * callbacks dismiss the ad once. For example, shown at 1000 and hidden at 6000 gives a
     * playTime of 5000.
     */
    private void finishPlay()
    {
        if (state == PlayState.Playing) {
            state = PlayState.Finish;
            playTime = System.currentTimeMillis() - presentTime;
            GDTLogger.d("playTime = " + playTime);
            if (!exposed) {
                exposed = true;
                if (adData != null) {
                    exposureCount += 1;
                    GDTLogger.d("exposureing:" + exposureCount);
                    GDTADNetRequest request =
                            new GDTPlainADNetRequest(adData.getExposureUrl(), GDTADNetRequest.Method.GET, null,
                                    new GDTPlainADNetRequest.CallBack()
                                    {
                                        @Override
                                        public final void onError(Exception e)
                                        {
                                            GDTLogger.d("Error: Exposure CGI responsed failed.");
                                        }
                                        
                                        @Override
                                        public final void onResponse(GDTPlainADNetRequest request,
                                                GDTPlainADNetResponse response)
                                        {
                                            if (response.getStatusCode() != 200) {
                                                GDTLogger.d("Error: Exposure CGI Status Code:"
                                                        + response.getStatusCode());
                                            }
                                            
                                        }
                                    });
                    // "gap" is how long the ad was on screen and "time" is the process-wide
                    // exposure number.
                    request.addParam("gap", String.valueOf(playTime));
                    request.addParam("time", String.valueOf(exposureCount));
                    GDTADNetClient.getInstance().excute(request, GDTADNetClient.Priority.High);
                }
            }
            // Removing this view from its parent can fire visibility callbacks again, but the
            // state is already Finish, so finishPlay returns without reporting twice.
            if (adListener != null) {
                adListener.onAdDismissed();
            }
            ViewParent parent = getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(this);
            }
        }
    }
    
    /**
     * Posts to the main thread because it is called from network callbacks. The Finish check means
     * only the first failure of a fetch reaches the listener, and a failure that arrives after
     * play has finished is dropped. Code 2 is used when the fetch is refused up front, and 1
     * otherwise.
     */
    final void notifyFailed(final int errorCode)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            
            @Override
            public final void run()
            {
                if (state != PlayState.Finish) {
                    state = PlayState.Finish;
                    if (adListener != null) {
                        adListener.onAdFailed(errorCode);
                    }
                }
            }
        });
        
    }
    
    private static void showWhenLoading(final SplashAdContainer self)
    {
        // Before showing, the container and its window must both be visible; otherwise the fetch
        // fails with 1 instead of presenting the ad where it cannot be seen.
        if (self.state == PlayState.Loading) {
            if (self.container.getVisibility() != View.VISIBLE
                    || self.container.getWindowVisibility() != View.VISIBLE)
            {
                self.notifyFailed(1);
                return;
            }
            GDTLogger.d("Splash_Container_size:" + self.container.getWidth() + "X"
                    + self.container.getHeight());
            // Clears other views out of the container, then places this view. A detached view is
            // added full size and centred, a view that is already a child is made visible, and a
            // view under another parent is moved.
            self.container.removeAllViews();
            ViewParent parent = self.getParent();
            RelativeLayout.LayoutParams layoutParams =
                    new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                            LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            layoutParams.setMargins(0, 0, 0, 0);
            if (self.container == null) {
                GDTLogger.e("Splash Container should not be null");
            }
            if (parent == null) {
                self.container.addView(self, layoutParams);
            } else if (parent == self.container) {
                self.setVisibility(View.VISIBLE);
            } else if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(self);
                self.container.addView(self);
            }
            self.state = PlayState.Playing;
            self.presentTime = System.currentTimeMillis();
            self.antiSpam.setShowTime(self.presentTime);
            self.setVisibility(View.VISIBLE);
            // The delayed task hides the view only if presentTime is unchanged. Hiding fires
            // onVisibilityChanged, which calls finishPlay. With displayDuration 5000 and a show at
            // t=0, the view is hidden at t=5000.
            final long shownAt = self.presentTime;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
            {
                public final void run()
                {
                    if (self.presentTime == shownAt) {
                        self.setVisibility(View.GONE);
                    }
                }
            }, self.displayDuration);
            if (self.adListener != null) {
                self.adListener.onAdPresent();
            }
        }
    }
    
    /**
     * Gate: the network type's bit must be in the "spl_conn" mask, so a mask of 3 allows a type
     * whose value is 2 but not one whose value is 4. The stored count must also be at most
     * "spl_maxrn". With a limit of 3, counts 0 to 3 pass, so four successful responses are allowed
     * before fetches are refused; Integer.MAX_VALUE removes the limit.
     */
    public final void fetchAndShowIn(ViewGroup container)
    {
        boolean shouldFetchAd = false;
        // bit mask of the network types on which splash ads may be fetched
        Integer connMask = GDTADManager.getInstance().getSM().getInteger("spl_conn");
        NetworkType type = GDTADManager.getInstance().getDeviceStatus().getNetworkType();
        if ((connMask & type.getPermValue()) > 0) {
            int requestCount = requestCounter.getCount();
            GDTLogger.d("request count: " + requestCount);
            int maxRn = GDTADManager.getInstance().getSM().getInteger("spl_maxrn");
            shouldFetchAd = (maxRn == Integer.MAX_VALUE || requestCount <= maxRn);
        }
        if (shouldFetchAd) {
            // Resets the per-fetch flags and stores the container before entering Loading, so the
            // callbacks below see a fresh fetch.
            this.container = container;
            loadTimeout = GDTADManager.getInstance().getSM().getInteger("spl_ltime");
            displayDuration = GDTADManager.getInstance().getSM().getInteger("spl_exptime");
            state = PlayState.Init;
            clicked = false;
            exposed = false;
            state = PlayState.Loading;
            GDTPlainADNetRequest request =
                    new GDTPlainADNetRequest("https://mi.gdt.qq.com/gdt_mview.fcg",
                            GDTADNetRequest.Method.GET, null, new GDTPlainADNetRequest.CallBack()
                            {
                                @Override
                                public final void onError(Exception e)
                                {
                                    GDTLogger.d("Error: Ad CGI responsed failed.");
                                    notifyFailed(1);
                                }
                                
                                @Override
                                public final void onResponse(GDTPlainADNetRequest request,
                                        GDTPlainADNetResponse response)
                                {
                                    // A non-200 status produces no callback here; if the state is
                                    // still Loading, the load timeout later reports the failure.
                                    if (response.getStatusCode() == 200) {
                                        try {
                                            AdResponse adServerResponse = new AdResponse();
                                            adServerResponse.parse(response.getContentAsString());
                                            if (adServerResponse.getRet() == 0) {
                                                // The count rises whenever the server's top-level
                                                // ret is 0, even if this position then has no ad.
                                                requestCounter.setCount(requestCounter.getCount() + 1);
                                                AdGroup currentGroup = adServerResponse.getGroup(posId);
                                                if (currentGroup != null
                                                        && currentGroup.getRet() == 0)
                                                {
                                                    List<AdData> ads = currentGroup.getAds();
                                                    if (ads.size() > 0) {
                                                        // Only the first ad in the group is used, and its
                                                        // content is loaded through a main-thread post
                                                        // because this callback may run off the UI thread.
                                                        adData = ads.get(0);
                                                        final String content = adData.getContent();
                                                        new Handler(Looper.getMainLooper())
                                                                .post(new Runnable()
                                                                {
                                                                    @Override
                                                                    public void run()
                                                                    {
                                                                        webView.loadAd(content);
                                                                    }
                                                                });
                                                    } else {
                                                        GDTLogger.d("Error: There is no ad for "
                                                                + posId);
                                                        notifyFailed(1);
                                                    }
                                                    
                                                } else {
                                                    GDTLogger.d("Error: There is no ad for "
                                                            + posId);
                                                    notifyFailed(1);
                                                }
                                            } else {
                                                GDTLogger
                                                        .d("Error: Ad CGI return error. Error code:"
                                                                + adServerResponse.getRet());
                                                notifyFailed(1);
                                            }
                                            
                                        } catch (IOException e) {
                                            GDTLogger
                                                    .d("Error: IOException ocurred when fetching ad");
                                            notifyFailed(1);
                                        } catch (JSONException e) {
                                            GDTLogger
                                                    .d("Error: JSONException ocurred when fetching ad");
                                            notifyFailed(1);
                                        }
                                    }
                                }
                            });
            // If building the parameters or queuing the request throws, the fetch fails at once;
            // the timeout below then finds the state at Finish and does nothing.
            try {
                AdResponse.addRequestParams(request, GDTADManager.getInstance(), posId, adType,
                        AdFormat.SPLASH);
                fetchTime = System.currentTimeMillis();
                GDTADNetClient.getInstance().excute(request, GDTADNetClient.Priority.High, 2);
            } catch (Exception e) {
                GDTLogger.d("Error: Exception ocurred when fetching ad");
                notifyFailed(1);
            }
            // Loading ends only in showWhenLoading, so this timeout covers both a slow response
            // and a slow page load. With the default of 2000, an ad not shown within two seconds
            // is reported as failed.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
            {
                
                @Override
                public void run()
                {
                    if (state == PlayState.Loading) {
                        GDTLogger.d("Error: fetch ad timeout.");
                        notifyFailed(1);
                    }
                    
                }
            }, loadTimeout);
        } else {
            // The network type or the request count ruled this fetch out, so no request is sent.
            notifyFailed(2);
        }
        
    }
    
    public final SplashAdListener getAdListener()
    {
        return adListener;
    }
    
    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        GDTLogger.d(String.format("SplashView AD size change event:%d,%d,%d,%d", w, h, oldw, oldh));
    }
    
    @Override
    protected final void onVisibilityChanged(View changedView, int visibility)
    {
        GDTLogger.d("Visibility changing: " + visibility);
        if (visibility == View.GONE || visibility == View.INVISIBLE) {
            finishPlay();
        }
    }
    
    @Override
    protected final void onWindowVisibilityChanged(int visibility)
    {
        super.onWindowVisibilityChanged(visibility);
        GDTLogger.d("Window Visibility changing: " + visibility);
        if (visibility == View.GONE || visibility == View.INVISIBLE) {
            finishPlay();
        }
    }
    
    /**
     * Every callback reads this field when it fires, so a listener set after fetchAndShowIn still
     * receives later events.
     */
    public final void setAdListener(SplashAdListener adListener)
    {
        this.adListener = adListener;
    }
}
