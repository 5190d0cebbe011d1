/*
 * Runs HTTP requests with retries and at most one followed redirect. Async methods queue the work
 * on HttpTaskManager's background thread and report to a ResponseCallback, while the blocking
 * methods return the response. Each attempt uses a new HttpClient; GET params go into the url
 * through appendParams, POST params become the body through buildQuery, and getContentType chooses
 * the header. The retried field is shared by every call on one instance, so only the first
 * redirect seen through that instance is followed and later redirects count as failed attempts.
 * Constructors that take arguments start a request at once.
 */
package app.http;

import android.text.TextUtils;

import request.RequestType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class HttpRequest {
    /**
     * Set once a redirect has been followed and never cleared.
     */
    public boolean retried = false;

    public static class RequestConfig {
        public RequestType method;
        public String url;
        public String payload;
        /**
         * A value of 1 means a single attempt under the retry methods below.
         */
        public int retries = 1;
        public ResponseCallback callback;

        public RequestConfig(final RequestType method, final String url) {
            this.method = method;
            this.url = url;
        }
    }

    public HttpRequest() {
    }

    /**
     * Posts payload as the body with null params, so a non-empty payload is sent with the JSON
     * content type.
     */
    public HttpRequest(final String url, final String payload, final Map<String, String> headers, final int retries, final ResponseCallback callback) {
        postAsync(url, null, payload, headers, retries, callback);
    }


    /**
     * GET_ASYNC puts params in the url; POST_ASYNC sends them form-encoded as the body with an
     * empty payload, and no Content-Type is set because params are present. Any other RequestType
     * starts nothing.
     */
    public HttpRequest(final RequestType method, final String url, final Map<String, String> params, final Map<String, String> headers, final int retries, final ResponseCallback callback) {
        switch (method) {
            case GET_ASYNC:
                getAsync(url, params, headers, retries, callback);
                break;
            case POST_ASYNC:
                postAsync(url, params, "", headers, retries, callback);
                break;
            default:
                break;
        }
    }

    public final void getAsync(final String url, final Map<String, String> params,
                               final Map<String, String> headers,
                               final int retries, final ResponseCallback callback) {
        // retries counts total attempts: with 3, attempts run with 3, 2 and 1, and the third
        // failure reaches handleError.
        final int lastRetries = retries - 1;
        HttpTaskManager.execute(new Runnable() {
            @Override
            public void run() {
                HttpClient client = new HttpClient();
                HttpResponse result = client.get(appendParams(url, params), headers);
                int code = result.code;
                if (HttpUtils.isSuccessCode(code)) {
                    if (callback != null) {
                        // Callbacks run on the HttpTaskManager thread, not on the caller's.
                        callback.handleSuccess(result);
                    }
                } else {
                    if (!retried && HttpUtils.isRedirectCode(code)) {
                        retried = true;
                        // The redirect attempt keeps the undecremented retries, so following it
                        // costs no attempt; result.location was already made absolute by
                        // getRedirectUrl, and params are appended to it again.
                        getAsync(result.location, params, headers, retries, callback);
                        return;
                    }
                    if (lastRetries != 0) {
                        // Each retry is a new task queued behind whatever already waits for the
                        // single executor thread, with no other delay.
                        getAsync(url, params, headers, lastRetries, callback);
                    } else if (callback != null) {
                        callback.handleError(result);
                    }
                }
            }
        });
    }


    /**
     * Keys and values are URL-encoded as UTF-8. "&" is used when the url already has a query, so
     * "u?a=1" with {b=2} gives "u?a=1&b=2". The last character is dropped, so an empty map returns
     * "u" unchanged.
     */
    public final String appendParams(String url, Map<String, String> params) {
        if (url == null || params == null) {
            return url;
        }
        String sep = url.contains("?") ? "&" : "?";
        String string = url + sep;
        // UTF-8 is a charset every Java platform must support, so the catch below is not expected
        // to run.
        try {
            for (String key : params.keySet()) {
                string = string + URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(params.get(key), "UTF-8") + "&";
            }
        } catch (UnsupportedEncodingException ignored) {

        }
        return string.substring(0, string.length() - 1);
    }

    public final void postAsync(final String url, final Map<String, String> params,
                                final String payload, final Map<String, String> headers,
                                final int retries, final ResponseCallback callback) {
        // Same retry and redirect rules as getAsync; params, when not null, replace payload as the
        // body.
        final int lastRetries = retries - 1;
        HttpTaskManager.execute(new Runnable() {
            @Override
            public void run() {
                HttpClient client = new HttpClient();
                final HttpResponse httpResult = client.post(url, buildQuery(params, payload), getContentType(params, payload), headers);
                int code = httpResult.code;
                if (HttpUtils.isSuccessCode(code)) {
                    if (callback != null) {
                        callback.handleSuccess(httpResult);
                    }
                } else {
                    if (!retried && HttpUtils.isRedirectCode(code)) {
                        retried = true;
                        postAsync(httpResult.location, params, payload, headers, retries, callback);
                        return;
                    }
                    if (lastRetries != 0) {
                        postAsync(url, params, payload, headers, lastRetries, callback);
                    } else if (callback != null) {
                        callback.handleError(httpResult);
                    }

                }
            }
        });
    }


    /**
     * Blocking form of getAsync that recurses once per attempt on the caller's thread. After the
     * last failed attempt it returns null rather than the last response, so no error details come
     * back.
     */
    public final HttpResponse getWithRetry(String url, Map<String, String> params, Map<String, String> headers, int retries) {
        retries = retries - 1;
        HttpClient client = new HttpClient();
        HttpResponse result = client.get(appendParams(url, params), headers);
        int code = result.code;
        if (HttpUtils.isSuccessCode(code)) {
            return result;
        } else {
            if (!retried && HttpUtils.isRedirectCode(code)) {
                retried = true;
                // retries + 1 restores the count from before this attempt's decrement, so the
                // redirect uses no attempt.
                return getWithRetry(result.location, params, headers, retries + 1);
            }
            if (retries != 0) {
                return getWithRetry(url, params, headers, retries);
            }
            return null;
        }
    }

    /**
     * Non-null params give null so that no Content-Type is set; otherwise a non-empty payload is
     * labelled as UTF-8 JSON.
     */
    private String getContentType(Map<String, String> params, String payload) {
        if (params != null) {
            return null;
        }
        String contentType = null;
        if (!TextUtils.isEmpty(payload)) {
            contentType = "application/json;charset=utf-8";
        }
        return contentType;
    }

    /**
     * Blocking form of postAsync, returning null in the same way after the last failure.
     */
    public final HttpResponse postWithRetry(String url, Map<String, String> params, String payload, Map<String, String> headers, int retries) {
        retries = retries - 1;
        HttpClient client = new HttpClient();
        HttpResponse result = client.post(url, buildQuery(params, payload), getContentType(params, payload), headers);
        int code = result.code;
        if (HttpUtils.isSuccessCode(code)) {
            return result;
        } else {
            if (!retried && HttpUtils.isRedirectCode(code)) {
                retried = true;
                return postWithRetry(result.location, params, payload, headers, retries + 1);
            }
            if (retries != 0) {
                return postWithRetry(url, params, payload, headers, retries);
            }
            return null;
        }
    }

    /**
     * params take precedence over payload. Entries are UTF-8 encoded and joined with "&" without a
     * trailing separator, so {a=1, b=x y} gives "a=1&b=x+y" in map iteration order. An empty map
     * gives "", which post treats as no body.
     */
    public final String buildQuery(Map<String, String> params, String payload) {
        if (params != null) {
            StringBuilder builder = new StringBuilder();
            String prefix = "";
            String query = null;
            try {
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    builder.append(prefix);
                    prefix = "&";
                    builder.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                            .append("=")
                            .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
                query = builder.toString();
            } catch (UnsupportedEncodingException ignored) {

            }
            return query;
        } else if (!TextUtils.isEmpty(payload)) {
            return payload;
        }
        return null;
    }
}
