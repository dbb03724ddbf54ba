// Stand-in for the app framework's runtime: the registry of native instances handed to pages.
package io.dcloud.uniappxv.json_bridge.uts

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

object ProxyModule {
  private val instances = ConcurrentHashMap<Int, Any>()
  private val lastId = AtomicInteger()

  fun registerUtsInstance(obj: Any): Int = lastId.incrementAndGet().also { instances[it] = obj }

  fun getUtsInstances(): Map<Int, Any> = instances

  fun unRegisterUtsInstance(id: Int) {
    instances.remove(id)
  }

  fun destroyUtsInstance(obj: Any) {
    instances.values.remove(obj)
  }
}
