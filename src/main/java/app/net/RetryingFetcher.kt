package app.net

import android.content.Context
import android.net.Uri
import android.util.Log
import app.common.TimeUtils
import app.json.JsonObject
import app.json.JsonObjectImpl
import app.json.JsonValue
import app.json.JsonValueImpl
import app.net.core.BaseFetcher
import java.io.IOException
import kotlin.jvm.internal.o_2

class RetryingFetcher(context: Context, uri: Uri, content: JsonValue) : BaseFetcher(context, uri, content),
    Fetcher {
    fun buildResult(
        attempt: Int,
        validator: NetworkValidator,
        start: Long,
        duration: Long,
        requestInfo: JsonObject,
        isSuccess: Boolean,
        content: JsonValue?,
        userData: JsonObject?,
        responseCode: Int
    ): FetchResult {
        // The cast throws ClassCastException if the validator returns another type.
        val validationResult = validator.onNetworkValidate(attempt, isSuccess, content) as ValidationResult
        // A valid response is a success with no retry and a delay of 0.
        if (validationResult.valid) {
            return FetchResultImpl(
                true,
                false,
                0L,
                start,
                duration,
                requestInfo,
                content,
                userData,
                responseCode
            )
        }
        // A negative retryDelay means choose a default interval. Zero or positive values are used
        // as they are.
        val interval: Long = if (validationResult.retryDelay < 0) {
            // configured intervals take precedence, otherwise a fixed backoff by attempt
            val interval = synchronized(this) {
                this.retryIntervals?.let {
                    if (it.isEmpty()) {
                        // Default backoff: attempt 1 or less waits 7 s, 2 waits 30 s, 3 waits 5
                        // min, and 4 or more waits 30 min. The same table is used when the
                        // intervals are null or empty.
                        when (attempt.coerceAtLeast(1)) {
                            1 -> 7000L
                            2 -> 30000L
                            3 -> 300000L
                            else -> 1800000L
                        }
                    } else {
                        // index = min(size-1, max(0, attempt-1)). With 3 entries, attempt 1 takes
                        // entry 0, attempt 5 takes entry 2, and attempt 0 takes entry 0.
                        it[it.size.minus(1).coerceAtMost(0.coerceAtLeast(attempt.minus(1)))]
                    }
                } ?: when (attempt.coerceAtLeast(1)) {
                    1 -> 7000L
                    2 -> 30000L
                    3 -> 300000L
                    else -> 1800000L
                }
            }
            interval
        } else {
            validationResult.retryDelay
        }
        return FetchResultImpl.failure(
            start,
            duration,
            validationResult.retry,
            interval,
            requestInfo,
            responseCode
        )
    }

    @Synchronized
    fun fetchWithTimeout(attempt: Int, timeout: Int, validator: NetworkValidator): FetchResult {
        val start: Long = TimeUtils.now()
        val requestInfo: JsonObject = JsonObjectImpl.empty()
        var content: JsonValue = JsonValueImpl("")
        var userData: JsonObject = JsonObjectImpl.empty()
        var responseCode = 0
        try {
            val response = execute(requestInfo, timeout)
            // A null part becomes an empty value, an empty object, or code 0.
            content = response.first ?: JsonValueImpl("")
            userData = response.second ?: JsonObjectImpl.empty()
            responseCode = response.third ?: 0
        } catch (e: IOException) {
            (requestInfo as JsonObjectImpl).setString("error", o_2.K0(e.message, ""))
            requestInfo.setString("stacktrace", o_2.K0(Log.getStackTraceString(e), ""))
            // Only IOException is caught, and other exceptions propagate. The result is built
            // before finally runs, so "duration" is added to requestInfo afterwards. The validator
            // still decides whether to retry.
            return buildResult(
                attempt,
                validator,
                start,
                TimeUtils.now() - start,
                requestInfo,
                false,
                content,
                userData,
                0
            )
        } finally {
            (requestInfo as JsonObjectImpl).setDouble("duration", TimeUtils.toSeconds(TimeUtils.now() - start))
        }
        return buildResult(
            attempt,
            validator,
            start,
            TimeUtils.now() - start,
            requestInfo,
            true,
            content,
            userData,
            responseCode
        )
    }

    @Synchronized
    override fun fetch(attempt: Int, validator: NetworkValidator): FetchResult {
        // Fixed timeout of 20000. Both fetch methods lock this instance, so one instance runs one
        // request at a time.
        return fetchWithTimeout(attempt, 20000, validator)
    }
}
