/*
 * Runs a whole splash ad against whatever http server listens on the chosen port: run tunnels the
 * plug-in's https through a local proxy to that server, builds a visible activity container,
 * starts the ad and waits until the page starts loading or a listener event arrives. Only when the
 * page loads with no event yet does it finish the page, tap, print the started intent, advance the
 * main looper past the display time and print whether the ad left. Its public static helpers are
 * shared with SplashAdContainerTest, which relies on them for the same proxy, container, listener,
 * waiting and tapping.
 */
package com.qq.e.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.qq.e.splash.SplashAdListener;
import com.qq.e.v2.managers.GDTADManager;
import com.qq.e.v2.plugin.SplashAdContainer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host app's part, under Robolectric: an activity shows a splash ad from the ad server, taps it
 * and waits for its end. Robolectric's WebView renders nothing, so this also plays the renderer.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashExample
{
    @Test
    public void run() throws Exception
    {
        // Integer.getInteger reads the http.proxyPort system property and falls back to 80, so the
        // https tunnel and plain http proxying reach the same local server.
        proxyHttpsTo(Integer.getInteger("http.proxyPort", 80));
        FrameLayout container = visibleContainer();
        Activity activity = (Activity) container.getContext();
        List<String> events = new ArrayList<String>();
        // The ad.app and ad.pos system properties choose the app and position; 100 and 1001 are
        // used when they are unset.
        SplashAdContainer ad = new SplashAdContainer(activity, System.getProperty("ad.app", "100"),
                System.getProperty("ad.pos", "1001"));
        ad.setAdListener(listener(events));
        ad.fetchAndShowIn(container);
        // The cast expects the ad's first child to be the web view.
        WebView webView = (WebView) ad.getChildAt(0);
        // Goes on only if the page started loading within the wait and no event has come, so a
        // failure reported early ends the run.
        if (await(() -> pageLoading(webView) || !events.isEmpty()) && events.isEmpty()) {
            // Reporting the page as finished stands in for the rendering that Robolectric skips.
            finishPage(webView);
            tap(webView);
            // Gives null when the tap started no activity.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            System.out.println(intent == null ? "no activity started" : intent.getAction() + " " + intent.getDataString());
            int displayDuration = GDTADManager.getInstance().getSM().getInteger("spl_exptime");
            // With the default setting this advances the looper clock 5001 ms, just past
            // spl_exptime, so work delayed by exactly that time runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(displayDuration + 1));
            System.out.println(ad.getParent() == null ? "the ad left the container" : "the ad is still shown");
            // Leaves half a second of real time for requests still running on background threads
            // before the test returns.
            Thread.sleep(500);
        }
    }
    
    /** Plays the device's https proxy, which hands the plug-in's requests on to the http server on port. */
    public static void proxyHttpsTo(int port) throws Exception
    {
        char[] password = "password".toCharArray();
        // One PKCS12 store serves as both the proxy's certificate and the trust list, so the
        // client accepts the certificate the proxy presents.
        KeyStore keys = KeyStore.getInstance(new File("src/test/resources/ads.p12"), password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("PKIX");
        keyManagers.init(keys, password);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX");
        trustManagers.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        // This replaces the default for every later HttpsURLConnection in the JVM, so it must run
        // before the plug-in opens any https connection.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        // Port 0 lets the system choose a free port.
        ServerSocket proxy = new ServerSocket(0);
        // These standard properties send https requests of HttpURLConnection through this socket
        // as CONNECT tunnels.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
        new Thread(() -> {
            while (true) {
                try {
                    Socket device = proxy.accept();
                    // The CONNECT request is read in one read of at most 1024 bytes and its target
                    // is ignored, so every tunnel leads to port.
                    device.getInputStream().read(new byte[1024]); // the CONNECT request
                    // This reply opens the tunnel; the client then starts TLS on the same socket.
                    device.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes());
                    // TLS is layered over the accepted socket, with autoClose closing that socket
                    // along with it; as the TLS server side, the proxy ends the encryption here,
                    // so the server on port sees plain http.
                    SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(device, null, 0, true);
                    secure.setUseClientMode(false);
                    Socket server = new Socket("127.0.0.1", port);
                    // One pipe per direction, each on its own thread, so the accept loop goes
                    // straight back to waiting.
                    pipe(secure, server);
                    pipe(server, secure);
                } catch (IOException e) {
                    // A failed connection is printed and the loop keeps serving others.
                    System.out.println("https proxy: " + e);
                }
            }
        }).start();
    }
    
    /**
     * Copies bytes from one socket to the other on a new thread until the source ends.
     */
    private static void pipe(Socket from, Socket to)
    {
        new Thread(() -> {
            // try-with-resources closes the destination when the source ends or fails, so the end
            // of the stream reaches the other side.
            try (to) {
                from.getInputStream().transferTo(to.getOutputStream());
            } catch (IOException e) {
                // the other side has closed
            }
        }).start();
    }
    
    /** An activity's container, on a window that Robolectric otherwise keeps hidden. */
    public static FrameLayout visibleContainer()
    {
        // setup takes the activity through create, start and resume.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        // The visibility change is posted to the main looper, and the following idle runs it
        // before the container is handed out.
        activity.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        shadowOf(Looper.getMainLooper()).idle();
        return container;
    }
    
    /**
     * Records each callback, in order, as a string such as onAdFailed(2), which the tests compare
     * against.
     */
    public static SplashAdListener listener(final List<String> events)
    {
        return new SplashAdListener()
        {
            public void onAdPresent()
            {
                heard("onAdPresent");
            }
            
            public void onAdDismissed()
            {
                heard("onAdDismissed");
            }
            
            public void onAdFailed(int errorCode)
            {
                heard("onAdFailed(" + errorCode + ")");
            }
            
            private void heard(String event)
            {
                System.out.println(event);
                events.add(event);
            }
        };
    }
    
    /** Lets the main looper and its clock run along with real time until done, for 10 s at most. */
    public static boolean await(BooleanSupplier done) throws InterruptedException
    {
        // At most 500 rounds of 20 ms, 10 s in all; each round moves the looper clock 20 ms and
        // sleeps 20 ms of real time so background threads progress while the clock keeps pace.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // Checked once more, so a condition met in the last round still counts.
        return done.getAsBoolean();
    }
    
    public static boolean pageLoading(WebView webView)
    {
        // The shadow records the last loadDataWithBaseURL call, which SplashADImgWebview.loadAd
        // makes.
        return shadowOf(webView).getLastLoadDataWithBaseURL() != null;
    }
    
    public static void finishPage(WebView webView)
    {
        // Calls the client set on the web view directly; it throws if none has been set.
        webView.getWebViewClient().onPageFinished(webView, "about:blank");
    }
    
    public static void tap(View view)
    {
        // Runs pending main-looper work first, so the tap meets the view in its current state.
        shadowOf(Looper.getMainLooper()).idle();
        long now = SystemClock.uptimeMillis();
        // A down then an up 50 ms later at (10,10); SplashADImgWebview turns the up into
        // performClick.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }
}
