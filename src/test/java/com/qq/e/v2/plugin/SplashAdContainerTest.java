/*
 * Tests the splash ad end to end against one local HttpServer that records every request URI and
 * returns the JSON held in answer for every path. The server is created on the first setUp and
 * shared: plain http reaches it through the http proxy properties and https through
 * SplashExample's tunnel. Each test starts from a fresh container and a cpc answer, then uses
 * fetch or present and checks listener events, recorded requests, started intents and the request
 * counter. requestsTo polls because reports arrive from background threads.
 */
package com.qq.e.v2.plugin;

import static com.qq.e.example.SplashExample.await;
import static com.qq.e.example.SplashExample.finishPage;
import static com.qq.e.example.SplashExample.pageLoading;
import static com.qq.e.example.SplashExample.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.qq.e.example.SplashExample;
import com.qq.e.v2.plugin.counter.RequestCounter;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashAdContainerTest
{
    /**
     * Static and created only once, so every test shares one server and port, and the proxy
     * properties set with it stay in force.
     */
    private static HttpServer server;
    /**
     * The server's handler thread adds while the test thread reads, hence a thread-safe list.
     */
    private static final List<String> requests = new CopyOnWriteArrayList<String>();
    /**
     * volatile so the server thread sees the answer a test sets.
     */
    private static volatile String answer;
    private final List<String> events = new ArrayList<String>();
    private FrameLayout container;
    private SplashAdContainer ad;
    
    @Before
    public void setUp() throws Exception
    {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                // A request sent through the http proxy carries the full URL, one through the
                // https tunnel only the path and query, which lets the tests tell the two apart.
                requests.add(exchange.getRequestURI().toString());
                byte[] body = answer.getBytes(StandardCharsets.UTF_8);
                // Every path, clicks and exposures included, gets status 200 and the same answer.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            // Plain http to any host, such as ads.test, goes to this server.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
            SplashExample.proxyHttpsTo(server.getAddress().getPort());
        }
        requests.clear();
        // Tests that need another billing type set answer again before fetching.
        answer = answer("cpc");
        container = SplashExample.visibleContainer();
    }
    
    /**
     * A one-ad group under position p1, matching the position fetch asks for; only the billing
     * type varies.
     */
    private static String answer(String billingType)
    {
        return "{\"ret\":0,\"data\":{\"p1\":{\"ret\":0,\"list\":[{\"content\":\"http://img.test/1.jpg\","
                + "\"click_url\":\"http://ads.test/click?ad=1\",\"exposure_url\":\"http://ads.test/exposure?ad=1\","
                + "\"billing_type\":\"" + billingType + "\"}]}}}";
    }
    
    private void fetch() throws InterruptedException
    {
        ad = new SplashAdContainer(container.getContext(), "app1", "p1");
        ad.setAdListener(SplashExample.listener(events));
        ad.fetchAndShowIn(container);
        // The wait's result is ignored; the callers' assertions tell whether loading began.
        await(() -> pageLoading(ad.webView) || !events.isEmpty());
    }
    
    private void present() throws InterruptedException
    {
        fetch();
        // Finishing the page stands in for rendering; afterwards exactly one onAdPresent is
        // expected.
        finishPage(ad.webView);
        assertEquals(Arrays.asList("onAdPresent"), events);
    }
    
    private List<String> requestsTo(String path) throws InterruptedException
    {
        List<String> found = new ArrayList<String>();
        // Polls up to 10 times, 200 ms apart, about 2 s, and stops at the first round with a
        // match, returning every match seen then; the result is empty if none comes.
        for (int i = 0; i < 10 && found.isEmpty(); i++) {
            Thread.sleep(200);
            for (String request : requests) {
                if (request.contains(path)) {
                    found.add(request);
                }
            }
        }
        return found;
    }
    
    @Test
    public void showsTheFirstAdOfThePositionsGroup() throws InterruptedException
    {
        present();
        // The ad is expected to sit as the container's first child.
        assertSame(ad, container.getChildAt(0));
        // came through the https proxy, not in the clear
        assertEquals("/gdt_mview.fcg?appid=app1&posid=p1&adtype=2&format=SPLASH", requests.get(0));
        // The loaded page is expected to hold the image URL given as the ad's content.
        assertTrue(shadowOf(ad.webView).getLastLoadDataWithBaseURL().data.contains("http://img.test/1.jpg"));
        // One answered request makes today's count 1.
        assertEquals(1, new RequestCounter(container.getContext()).getCount());
    }
    
    @Test
    public void endsWithOneExposureAfterTheDisplayDuration() throws InterruptedException
    {
        present();
        // 5001 ms is just past the 5000 ms spl_exptime.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5001));
        assertEquals(Arrays.asList("onAdPresent", "onAdDismissed"), events);
        assertEquals(0, container.getChildCount());
        // A later change to GONE must add neither a second exposure nor another event.
        ad.onWindowVisibilityChanged(View.GONE);
        List<String> exposures = requestsTo("/exposure");
        assertEquals(1, exposures.size());
        // The exposure URL is expected to keep ad=1 and gain numeric gap and time params.
        assertTrue(exposures.get(0).matches(".*\\?ad=1&gap=\\d+&time=\\d+"));
        assertEquals(2, events.size());
    }
    
    @Test
    public void firstTapOnCpcAdOpensTheClickUrl() throws InterruptedException
    {
        present();
        tap(ad.webView);
        // Two taps, so the checks below show that only the first acts.
        tap(ad.webView);
        Activity activity = (Activity) container.getContext();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The value of s, percent-encoded, is expected to begin {"w", like the AntiSpam info.
        assertTrue(intent.getDataString().startsWith("http://ads.test/click?ad=1&s=%7B%22w%22"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A cpc click opens the URL in an activity instead of sending a request.
        assertEquals(0, requestsTo("/click").size());
    }
    
    @Test
    public void firstTapOnOtherAdReportsTheClick() throws InterruptedException
    {
        // Any billing type other than cpc takes the reporting path.
        answer = answer("cpm");
        present();
        tap(ad.webView);
        tap(ad.webView);
        List<String> clicks = requestsTo("/click");
        assertEquals(1, clicks.size());
        // Begins with the full URL because the report went through the http proxy.
        assertTrue(clicks.get(0).startsWith("http://ads.test/click?ad=1&s=%7B%22w%22"));
        assertNull(shadowOf((Activity) container.getContext()).getNextStartedActivity());
    }
    
    @Test
    public void requestCountStartsAtZeroOnANewDay()
    {
        Context context = container.getContext();
        context.getSharedPreferences("gdt_splash_request_count", Context.MODE_PRIVATE).edit()
                .putString("day", "20000101").putInt("count", 7).apply();
        assertEquals(0, new RequestCounter(context).getCount());
    }
    
    // failures
    
    @Test
    public void noNetworkFailsWithTwoAndSendsNothing() throws InterruptedException
    {
        Context context = container.getContext();
        // No active network makes DeviceStatus report NONE.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        fetch();
        assertEquals(Arrays.asList("onAdFailed(2)"), events);
        // Waits the full 2 s of requestsTo to show that nothing reached the server.
        assertEquals(0, requestsTo("/").size());
    }
    
    @Test
    public void errorAnswerFailsOnceWithOne() throws InterruptedException
    {
        // A non-zero ret with no data.
        answer = "{\"ret\":102006}";
        fetch();
        // Runs past the 2000 ms spl_ltime to check that no second failure follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2001));
        assertEquals(Arrays.asList("onAdFailed(1)"), events);
        // An error answer leaves the count at 0.
        assertEquals(0, new RequestCounter(container.getContext()).getCount());
    }
    
    @Test
    public void pageNotLoadedInTimeFailsWithOne() throws InterruptedException
    {
        fetch();
        assertTrue(pageLoading(ad.webView));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2001));
        // The page finishes only after the clock has passed 2000 ms, and that late finish must not
        // present the ad.
        finishPage(ad.webView);
        assertEquals(Arrays.asList("onAdFailed(1)"), events);
    }
}
