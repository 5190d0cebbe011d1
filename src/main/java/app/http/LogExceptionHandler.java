/*
 * Uncaught-exception handler that logs the throwable's message as a warning through LogUtils.
 */
package app.http;

import com.alsazo.analytics.utils.LogUtils;

public final class LogExceptionHandler implements Thread.UncaughtExceptionHandler {
    public final int kind;

    public static final LogExceptionHandler KIND_ZERO = new LogExceptionHandler(0);
    public static final LogExceptionHandler KIND_ONE = new LogExceptionHandler(1);

    public LogExceptionHandler(int kind) {
        this.kind = kind;
    }

    @Override
    public final void uncaughtException(Thread thread, Throwable ex) {
        // Both branches log in the same way, so kind does not change the output, and no stack
        // trace is logged.
        switch (kind) {
            case 0:
                LogUtils.w(ex.getMessage());
                break;
            default:
                LogUtils.w(ex.getMessage());
                break;
        }
    }
}
