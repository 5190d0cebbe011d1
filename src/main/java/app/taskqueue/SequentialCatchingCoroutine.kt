/*
 * Runs a block in the given scope and returns any thrown Throwable as a failed Result.
 */
package app.taskqueue

import kotlinx.coroutines.CoroutineScope

private class SequentialCatchingCoroutine<T>(private val scope: CoroutineScope, private val block: suspend CoroutineScope.() -> T) {
  suspend fun invokeSuspend(): Result<T> = try {
    Result.success(block.invoke(scope))
  } catch (e: Throwable) {
    Result.failure(e)
  }
}
