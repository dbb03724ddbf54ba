// Stand-in for the app framework's runtime: its workers. Task and main side both run on the UTS
// loop; every message is delivered later on the loop, never inside postMessage.
package io.dcloud.uts.worker

import io.dcloud.uts.UTSLoop

open class WorkerTaskImpl {
  internal var worker: Worker? = null

  open fun entry() {}

  open fun onMessage(message: Any) {}

  /** Sends a message to the main side's onMessage listener. */
  fun postMessage(message: Any?) {
    worker?.deliver { messageListener?.invoke(message) }
  }
}

class Worker(private val task: WorkerTaskImpl) {
  internal var messageListener: ((Any?) -> Unit)? = null
  private var errorListener: ((Any?) -> Unit)? = null
  private var terminated = false

  init {
    task.worker = this
    deliver { runTask { task.entry() } }
  }

  fun onMessage(listener: (Any?) -> Unit) {
    messageListener = listener
  }

  fun onError(listener: (Any?) -> Unit) {
    errorListener = listener
  }

  /** Sends a message to the task; what the task throws goes to the onError listener. */
  fun postMessage(message: Any?, options: Any?) {
    deliver { runTask { task.onMessage(message!!) } }
  }

  fun terminate() {
    terminated = true
  }

  internal fun deliver(action: Worker.() -> Unit) {
    UTSLoop.post({ if (!terminated) action() })
  }

  private fun runTask(block: () -> Unit) {
    try {
      block()
    } catch (e: Throwable) {
      if (!terminated) errorListener?.invoke(e.message)
    }
  }
}
