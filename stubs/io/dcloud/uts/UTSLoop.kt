// Stand-in for the app framework's runtime: its one script thread (the UTS loop) with setTimeout
// and clearTimeout, as a JavaScript engine has.
package io.dcloud.uts

import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

object UTSLoop {
  private val executor = ScheduledThreadPoolExecutor(1) { Thread(it, "uts-loop").apply { isDaemon = true } }
  private val timers = HashMap<Int, ScheduledFuture<*>>()
  private var lastTimerId = 0

  /** Runs the task later on the loop; what it throws is reported, as an uncaught script error. */
  fun post(task: () -> Unit, delay: Long = 0): ScheduledFuture<*> =
    executor.schedule({ try { task() } catch (e: Throwable) { e.printStackTrace() } }, delay, TimeUnit.MILLISECONDS)

  /** Runs the block on the loop and waits for its result, for callers outside the loop. */
  fun <T> call(block: () -> T): T =
    try { executor.submit(Callable(block)).get() } catch (e: ExecutionException) { throw e.cause!! }

  internal fun setTimeout(callback: () -> Unit, delay: Long): Int = synchronized(timers) {
    val id = ++lastTimerId
    timers[id] = post({
      synchronized(timers) { timers.remove(id) }
      callback()
    }, delay)
    id
  }

  internal fun clearTimeout(id: Int) {
    synchronized(timers) { timers.remove(id) }?.cancel(false)
  }
}

fun setTimeout(callback: () -> Unit, delay: Number): Number = UTSLoop.setTimeout(callback, delay.toLong())

fun clearTimeout(id: Number?) {
  if (id != null) UTSLoop.clearTimeout(id.toInt())
}
