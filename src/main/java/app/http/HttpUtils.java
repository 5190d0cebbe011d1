/*
 * Helpers for HttpClient and HttpRequest that read a stream into text, resolve a redirect target
 * and classify status codes as success or redirect.
 */
package app.http;

import android.text.TextUtils;

import com.alsazo.analytics.utils.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * utils方法
 */
public class HttpUtils {
    /**
     * Reads UTF-8 line by line and ends every line with "\n", so "a\r\nb" becomes "a\nb\n". Any
     * failure is logged and yields an empty string, including a null stream such as an absent
     * error stream. The stream is closed on every path.
     */
    public static String readStream(InputStream stream) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line).append("\n");
            }
            stream.close();
            return builder.toString();
        } catch (Exception e) {
            LogUtils.e(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    LogUtils.e(e);
                }
            }
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    LogUtils.e(e);
                }
            }
        }
        return "";
    }

    /**
     * Returns null when lastUrl is empty or no Location header is present. An absolute http or
     * https target comes back as is; anything else is resolved against lastUrl, so "/next" on a
     * request to path /a/b keeps that scheme and host with path /next, and "c" gives /a/c.
     */
    public static String getRedirectUrl(HttpURLConnection connection, String lastUrl) throws MalformedURLException {
        if (TextUtils.isEmpty(lastUrl)) {
            return null;
        }
        String locationUrl;
        locationUrl = connection.getHeaderField("Location");
        if (TextUtils.isEmpty(locationUrl)) {
            locationUrl = connection.getHeaderField("location");
        }
        if (TextUtils.isEmpty(locationUrl)) {
            return null;
        }

        if (!locationUrl.startsWith("http://") && !locationUrl.startsWith("https://")) {
            URL originUrl = new URL(lastUrl);
            locationUrl = new URL(originUrl, locationUrl).toString();
            return locationUrl;
        }
        return locationUrl;
    }

    /**
     * Every 2xx code counts as success, 201 Created among them.
     */
    public static boolean isSuccessCode(final int code) {
        return code >= HttpURLConnection.HTTP_OK && code < HttpURLConnection.HTTP_MULT_CHOICE;
    }

    /**
     * Only 301, 302 and 307 count; 303 and 308 are not treated as redirects.
     */
    public static boolean isRedirectCode(final int code) {
        boolean isRedirect;
        switch (code) {
            case HttpURLConnection.HTTP_MOVED_PERM:
            case HttpURLConnection.HTTP_MOVED_TEMP:
            case 307:
                isRedirect = true;
                break;
            default:
                isRedirect = false;
        }

        return isRedirect;
    }
}
