/*
 * Wraps one AsyncHttpClient and puts a fixed base url in front of each relative path before
 * sending an asynchronous GET. The result arrives later through the given response handler.
 */
package com.evlabex.sdk.util;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class ApiClient {
    private AsyncHttpClient httpClient;
    private String baseUrl;

    public ApiClient() {
        httpClient = new AsyncHttpClient();
        baseUrl = "";
    }

    public ApiClient(String baseUrl) {
        httpClient = new AsyncHttpClient();
        this.baseUrl = baseUrl;
    }

    public void get(String url, RequestParams requestParams, AsyncHttpResponseHandler responseHandler) {
        httpClient.get(resolveUrl(url), requestParams, responseHandler);
    }

    private String resolveUrl(String relativeUrl) {
        // Plain concatenation with no separator added. With an empty base, the path must already
        // be absolute.
        return baseUrl + relativeUrl;
    }
}
