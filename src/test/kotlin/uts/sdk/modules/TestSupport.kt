/*
 * Helpers shared by the module tests: bridge calls on the UTS loop, constructor ids turned into
 * instances, a throwaway SSE server and a polling wait.
 */
package uts.sdk.modules

import com.sun.net.httpserver.HttpServer
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSLoop
import java.net.InetSocketAddress

/** A bridge call on the UTS loop, as the framework makes it from a page script. */
fun invoke(module: String, methodId: Int, vararg args: Any?): Any? =
  UTSLoop.call { UTSBridge.invokeUTSMethod(module, methodId, arrayOf(*args)) }

/** A constructor call through the bridge, and the instance that its id stands for. */
fun construct(module: String, methodId: Int, vararg args: Any?): Any? =
  UTSBridge.getJavaScriptClassInstance(invoke(module, methodId, *args) as Int)

fun registerModules() {
  uts.sdk.modules.uniCmark.UniUTSMethodRegister.registerUTSMethod()
  uts.sdk.modules.uniAiWorker.UniUTSMethodRegister.registerUTSMethod()
  uts.sdk.modules.uniAiWorkerRuntime.UniUTSMethodRegister.registerUTSMethod()
}

/** A local streaming endpoint: each POST gets the status and, on 200, the events as SSE, a pause after each. */
fun startSseServer(status: Int, events: List<String>, pauseMillis: Long = 0): HttpServer {
  // Port 0 lets the system pick a free port, read back through url.
  val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
  server.createContext("/") { exchange ->
    exchange.use {
      // The request body is drained before any reply.
      it.requestBody.readBytes()
      if (status != 200) {
        // The length 6 is the byte count of "denied".
        it.sendResponseHeaders(status, 6)
        it.responseBody.write("denied".toByteArray())
        return@use
      }
      // Length 0 means a chunked body of unknown length, so events can be flushed one by one.
      it.sendResponseHeaders(200, 0)
      for (event in events) {
        it.responseBody.write("data: $event\n\n".toByteArray())
        it.responseBody.flush()
        // The pause also follows the last event, which delays the end of the stream.
        Thread.sleep(pauseMillis)
      }
    }
  }
  server.start()
  return server
}

val HttpServer.url: String get() = "http://127.0.0.1:${address.port}/"

/** Polls until the probe gives a value, for 10 s at most. */
fun <T> waitFor(probe: () -> T?): T {
  val deadline = System.currentTimeMillis() + 10000
  while (System.currentTimeMillis() < deadline) {
    probe()?.let { return it }
    Thread.sleep(20)
  }
  // Failing after 10 s turns a hung wait into a test failure.
  throw AssertionError("timed out")
}
