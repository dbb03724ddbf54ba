// The start: does the app framework's part (it loads the plug-ins and calls them from page
// scripts), registering the three modules and calling uni-ai-worker-runtime through UTSBridge.
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSLoop
import io.dcloud.uts._uO
import java.io.File
import kotlin.system.exitProcess

/** A bridge call as a page script makes it, on the UTS loop. */
fun callRuntime(methodId: Int, vararg args: Any?): Any? =
  UTSLoop.call { UTSBridge.invokeUTSMethod("uni-ai-worker-runtime", methodId, arrayOf(*args)) }

/** Reads the snapshot every 100 ms until its phase is complete or error, for 30 s at most. */
fun waitForFinalSnapshot(): String {
  val deadline = System.currentTimeMillis() + 30000
  while (System.currentTimeMillis() < deadline) {
    val snapshot = callRuntime(5) as String
    // Method 5 gives the snapshot as JSON text; an empty string means none yet, so the phase stays
    // empty and polling goes on.
    val phase = if (snapshot.isEmpty()) "" else JSON.parse<UTSJSONObject>(snapshot)!!.getString("phase", "")
    if (phase == "complete" || phase == "error") return snapshot
    Thread.sleep(100)
  }
  return "30 秒内未收到最终快照"
}

fun main(args: Array<String>) {
  if (args.size != 1 && args.size != 4) {
    println("用法: HostExample <markdown 文件> [<chat url> <authorization> <prompt>]")
    exitProcess(2)
  }
  uts.sdk.modules.uniCmark.UniUTSMethodRegister.registerUTSMethod()
  uts.sdk.modules.uniAiWorker.UniUTSMethodRegister.registerUTSMethod()
  uts.sdk.modules.uniAiWorkerRuntime.UniUTSMethodRegister.registerUTSMethod()

  callRuntime(0)
  callRuntime(2, _uO("requestVersion" to 1, "renderInterval" to 100))
  val markdown = File(args[0]).readText()
  // Cuts the file into at most four pieces: 10 characters give size 3 and pieces of 3, 3, 3 and 1.
  // The +1 keeps the size above zero, which chunked requires, so an empty file gives no pieces.
  for (piece in markdown.chunked(markdown.length / 4 + 1)) {
    // The 1 is the requestVersion opened above; method 4 then ends that session.
    callRuntime(3, 1, piece, "")
  }
  callRuntime(4, 1)
  println(waitForFinalSnapshot())

  if (args.size == 4) {
    val message = _uO("role" to "user", "content" to args[3])
    val bodyJson = JSON.stringify(_uO("model" to "echo", "stream" to true, "messages" to listOf(message)))
    // Starts a streamed request under requestVersion 2, above the Markdown session's 1.
    callRuntime(1, _uO(
      "requestVersion" to 2,
      "provider" to "echo",
      "model" to "echo",
      "url" to args[1],
      "authorization" to args[2],
      "bodyJson" to bodyJson,
    ))
    println(waitForFinalSnapshot())
  }
  // After method 7 the snapshot reads empty.
  callRuntime(7)
  exitProcess(0)
}
