/*
 * Plain holder for one request's outcome, filled by HttpClient; code 0 means no HTTP status was
 * obtained.
 */
package app.http;

import java.util.Locale;

/**
 * Http 请求返回的数据
 **/
public class HttpResponse {
    public int code;

    /**
     * 返回 String
     **/
    public String result;

    /**
     * 失败原因 message
     **/
    public String errorMsg;

    /**
     * 异常对象
     **/
    public Exception exception;

    /**
     * Absolute redirect target, set only for 301, 302 and 307.
     */
    public String location;

    /**
     * http 请求返回的 date
     */
    public long date;

    @Override
    public String toString() {
        return String.format(Locale.getDefault(), "code:%d\nresult:%s\nlocation:%s\nerrorMsg:%s\nexception:%s", code, result, location, errorMsg, exception == null ? "" : exception.getMessage());
    }
}
