/*
 * Wraps one AsyncHttpClient and sends each GET to baseUrl joined with the given path, delivering
 * the response to the caller's handler.
 */
package com.evlabex.loc.util;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class ApiClient {
    private AsyncHttpClient client = new AsyncHttpClient();
    private String baseUrl = "";

    public void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.get(resolveUrl(url), params, responseHandler);
    }

    private String resolveUrl(String url) {
        return baseUrl + url;
    }
}
