/*
 * Runs a suspend block on the executing thread and stores its outcome, success or thrown error, in
 * a shared holder.
 */
package app.taskqueue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

internal class PostTaskRunnable<T>(
  private val resultRef: Ref.ObjectRef<Result<T>>,
  private val latch: CountDownLatch,
  private val block: suspend CoroutineScope.() -> T
) : Runnable {

  override fun run() {
    resultRef.element = runCatching {
      runBlocking {
        block.invoke(this)
      }
    }
    // The latch is released only after the store, so a waiter that gets past the latch reads this
    // run's result.
    latch.countDown()
  }

}
