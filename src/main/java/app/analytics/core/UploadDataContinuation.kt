@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.analytics.core

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class UploadDataContinuation(
    receiver: EventUploadManager,
    completion: Continuation<Any?>?
) : ContinuationImpl(completion) {
    var stateBits = 0
    var savedLocal: Any? = null
    var result: Result<Any?>? = null

    /**
     * Each resumption re-enters uploadData with this same object, which carries the incoming
     * result and the saved local across suspensions.
     */
    override fun invokeSuspend(result: Result<Any?>): Any? =
        manager.uploadData(this@UploadDataContinuation.apply {
            this@UploadDataContinuation.result = result
            // high bit marks this call as a resumption
            stateBits = stateBits or Integer.MIN_VALUE
        })

    val manager=receiver
}
