/*
 * Sends one blocking GET or POST through HttpURLConnection and turns every outcome into an
 * HttpResponse instead of throwing. post and get open the connection via openConnection, apply
 * headers, connect, then pass it to readResponse, which reads the status and body and then
 * disconnects. Failures go through errorResult, so callers tell them apart by code 0 and a set
 * exception.
 */
package app.http;

import android.text.TextUtils;

import com.alsazo.analytics.utils.LogUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Http Client
 **/
public class HttpClient {
    /**
     * Connect and read timeouts are 30 000 ms each. Output is enabled here only for a method of
     * exactly "POST".
     */
    public final HttpURLConnection openConnection(String url, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setUseCaches(false);
        connection.setConnectTimeout(30 * 1000);
        connection.setReadTimeout(30 * 1000);
        if (method.equals("POST")) {
            connection.setDoOutput(true);
        }
        return connection;
    }

    /**
     * code keeps its default of 0 and result stays null, which the retry logic in HttpRequest
     * treats as a failed attempt.
     */
    public final HttpResponse errorResult(Exception e) {
        HttpResponse result = new HttpResponse();
        result.exception = e;
        result.errorMsg = e.getMessage();
        return result;
    }

    /**
     * Post 方法
     *
     * @param url         url
     * @param payload     payload
     * @param contentType contentType
     * @param headers     要添加的 headers
     * @return HttpResponse
     */
    public HttpResponse post(String url, String payload, String contentType, Map<String, String> headers) {
        HttpResponse result;
        BufferedWriter writer = null;
        HttpURLConnection connection = null;
        try {
            connection = openConnection(url, "POST");
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            if (!TextUtils.isEmpty(contentType)) {
                connection.setRequestProperty("Content-Type", contentType);
            }
            // Headers are applied after Content-Type, and setRequestProperty replaces an existing
            // value, so a Content-Type key in headers wins over the contentType argument.
            if (headers != null) {
                applyHeaders(connection, headers);
            }
            connection.connect();
            // An empty or null payload writes nothing, so the request goes out with no body.
            if (!TextUtils.isEmpty(payload)) {
                writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
                writer.write(payload);
                writer.flush();
            }
            result = readResponse(connection);
        } catch (Exception e) {
            // Any exception, including a malformed URL, becomes a response with code 0 instead of
            // propagating. A connection opened before the failure is released.
            result = errorResult(e);
            if (connection != null) {
                connection.disconnect();
            }
        } finally {
            // The writer is closed only after readResponse has read the reply and released the
            // connection; a close failure is only logged and leaves result unchanged.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException ioException) {
                    LogUtils.e(ioException);
                }
            }
        }
        return result;
    }

    /**
     * get方法
     *
     * @param url     url
     * @param headers 要添加的headers
     * @return HttpResponse
     */
    public HttpResponse get(String url, Map<String, String> headers) {
        HttpResponse result;
        HttpURLConnection connection = null;
        try {
            connection = openConnection(url, "GET");
            if (headers != null) {
                applyHeaders(connection, headers);
            }
            connection.connect();
            result = readResponse(connection);
        } catch (Exception e) {
            result = errorResult(e);
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    /**
     * read response
     *
     * @param connection HttpURLConnection
     * @return HttpResponse
     */
    public final HttpResponse readResponse(HttpURLConnection connection) {
        // A code below 400 reads the normal input stream into result, and 400 or above reads the
        // error stream into errorMsg, so a 404 leaves result null and puts the server's error body
        // in errorMsg. An IOException, for example from getResponseCode when no reply arrives,
        // replaces the whole object with errorResult, so code falls back to 0.
        HttpResponse httpResult = new HttpResponse();
        try {
            int code = connection.getResponseCode();
            httpResult.code = code;
            // location is filled only for 301, 302 and 307 and stays null for every other code.
            if (HttpUtils.isRedirectCode(code)) {
                String redirectUrl = HttpUtils.getRedirectUrl(connection, connection.getURL().toString());
                httpResult.location = redirectUrl;
            }
            connection.getContentLength();
            httpResult.date = connection.getDate();
            if (httpResult.code < HttpURLConnection.HTTP_BAD_REQUEST) {
                InputStream inputStream = connection.getInputStream();
                String resultStr = HttpUtils.readStream(inputStream);
                httpResult.result = resultStr;
            } else {
                String errorResult = HttpUtils.readStream(connection.getErrorStream());
                httpResult.errorMsg = errorResult;
            }
        } catch (IOException e) {
            return errorResult(e);
        } finally {
            connection.disconnect();
        }
        return httpResult;
    }

    /**
     * Each entry replaces any value already set under its key. It must run before connect, as in
     * post and get, because a connected HttpURLConnection rejects new request properties.
     */
    public final void applyHeaders(HttpURLConnection connection, Map<String, String> header) {
        Set<String> headerSet = header.keySet();
        Iterator<String> iterator = headerSet.iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String value = header.get(key);
            connection.setRequestProperty(key, value);
        }
    }
}
