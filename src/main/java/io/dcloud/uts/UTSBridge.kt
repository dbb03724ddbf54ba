/*
 * Routes calls by module name to registered handler functions kept in a concurrent map, so
 * registration and invocation may run on different threads. Instance registration, lookup and
 * release are passed on to ProxyModule.
 */
package io.dcloud.uts

import io.dcloud.uniappxv.json_bridge.uts.ProxyModule
import java.util.concurrent.ConcurrentHashMap

object UTSBridge {
  private val utsMethods = ConcurrentHashMap<String, (Number, Array<Any?>) -> Any?>()

  @JvmStatic
  fun invokeUTSMethod(moduleName: String, methodId: Int, params: Array<Any?>): Any? {
    // Module "_uts_bridge" with method id 1 needs no registered handler. The first param, if
    // numeric, is the instance id to unregister. A missing or non-numeric first param is ignored.
    if (moduleName == "_uts_bridge" && methodId == 1) {
      (params.firstOrNull() as? Number)?.toInt()?.let(::unRegisterJavaScriptClassInstance)
      return Unit
    }
    // An unknown module name fails with UTSError instead of returning null.
    val method = utsMethods[moduleName] ?: throw UTSError("UTS module $moduleName is not registered")
    return method(methodId, params)
  }

  @JvmStatic
  fun registerUTSMethod(moduleName: String, method: (Number, Array<Any?>) -> Any?) {
    require(moduleName.isNotEmpty()) { "moduleName must not be empty" }
    // Registering a second handler under the same name replaces the earlier one.
    utsMethods[moduleName] = method
  }

  fun destroyInstance(obj: Any) {
    ProxyModule.destroyUtsInstance(obj)
  }

  fun getJavaScriptClassInstance(instanceId: Int): Any? {
    return ProxyModule.getUtsInstances().get(instanceId)
  }

  fun registerJavaScriptClassInstance(nativeInstance: Any?): Int {
    // Null yields id 0 without calling ProxyModule.
    if (nativeInstance == null) {
      return 0
    }
    return ProxyModule.registerUtsInstance(nativeInstance)
  }

  fun unRegisterJavaScriptClassInstance(instanceId: Int) {
    ProxyModule.unRegisterUtsInstance(instanceId)
  }
}
