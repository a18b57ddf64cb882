/*
 * Sends each ad request as an HTTP call through one process-wide client and reports the outcome
 * through the request's own onResponse or onError. The request supplies the URL with its params
 * and the method; the client opens the connection, reads the status and body, and hands both back.
 * Only an IOException leads to another attempt.
 */
package com.qq.e.v2.net;

import com.qq.e.v2.util.GDTLogger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs ad requests off the main thread and calls the request's callback on that thread. */
public final class GDTADNetClient
{
    public enum Priority
    {
        High
    }
    
    private static final GDTADNetClient instance = new GDTADNetClient();
    /**
     * A cached pool makes threads as needed and reuses idle ones, so concurrent requests do not
     * queue behind one another.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    
    public static GDTADNetClient getInstance()
    {
        return instance;
    }
    
    public void excute(GDTADNetRequest request, Priority priority)
    {
        // Zero retries means a single attempt.
        excute(request, priority, 0);
    }
    
    /** Tries a request whose connection fails up to retries more times. */
    public void excute(final GDTADNetRequest request, Priority priority, final int retries)
    {
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                IOException error = null;
                // i runs from 0 to retries inclusive, so there are retries+1 attempts; with 2
                // retries, three tries.
                for (int i = 0; i <= retries; i++) {
                    try {
                        HttpURLConnection connection =
                                (HttpURLConnection) new URL(request.getUrlWithParas()).openConnection();
                        connection.setRequestMethod(request.getMethod().name());
                        int statusCode = connection.getResponseCode();
                        // For a status of 400 or more the body is not read, since
                        // HttpURLConnection's getInputStream throws for such codes; an empty array
                        // goes on instead, so an error status still reaches onResponse and is not
                        // retried.
                        byte[] content = statusCode < 400 ? connection.getInputStream().readAllBytes() : new byte[0];
                        connection.disconnect();
                        // The callback runs on the pool thread, and the return ends the loop after
                        // the first completed exchange.
                        request.onResponse(statusCode, content);
                        return;
                    } catch (IOException e) {
                        // The logged try number counts from 1.
                        GDTLogger.d("Error: request failed, try " + (i + 1) + ": " + e);
                        error = e;
                    }
                }
                // Reached only after every attempt threw; onError gets the last exception.
                request.onError(error);
            }
        });
    }
}
