/*
 * Drives the runtime module end to end through the bridge, with Markdown sessions fed by hand and
 * streamed requests to the local SSE server, each checked through the JSON snapshot of method 5.
 * Methods 1 and 2 open a request or Markdown session under a requestVersion. Method 3 appends
 * answer and thinking text, 4 ends the session, 6 cancels it, and 7 clears everything, which
 * @After relies on between tests.
 */
package uts.sdk.modules

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSLoop
import io.dcloud.uts._uO
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class AiWorkerRuntimeTest {
  private val runtime = "uni-ai-worker-runtime"

  @Before
  fun register() = registerModules()

  @After
  fun destroy() {
    invoke(runtime, 7)
  }

  /**
   * An empty string means no snapshot.
   */
  private fun snapshot(): UTSJSONObject? = (invoke(runtime, 5) as String).let { if (it.isEmpty()) null else JSON.parse<UTSJSONObject>(it) }

  private fun finalSnapshot(): UTSJSONObject = waitFor { snapshot()?.takeIf { it["phase"] == "complete" || it["phase"] == "error" } }

  private fun chunk(content: String) = JSON.stringify(_uO("choices" to listOf(_uO("delta" to _uO("content" to content)))))!!

  private fun startRequest(url: String, requestVersion: Int = 1) = invoke(runtime, 1, _uO(
    "requestVersion" to requestVersion,
    "provider" to "test",
    "model" to "test-model",
    "url" to url,
    "authorization" to "Bearer test",
    "bodyJson" to "{\"stream\":true}",
    "renderInterval" to 10,
  ))

  @Test
  fun markdownSessionRendersAppendedPieces() {
    UTSLoop.call {
      UTSBridge.invokeUTSMethod(runtime, 2, arrayOf(_uO("requestVersion" to 1, "renderInterval" to 10)))
      UTSBridge.invokeUTSMethod(runtime, 3, arrayOf(1, "# Title\n", ""))
    }
    waitFor { snapshot() }
    invoke(runtime, 3, 1, "Some **bold** text", "")
    invoke(runtime, 4, 1)
    val done = finalSnapshot()
    // The body gains a trailing newline when the session ends.
    assertEquals(listOf("complete", true, "# Title\nSome **bold** text\n"), listOf(done["phase"], done["isDone"], done["msgBody"]))
    assertEquals("<h1>Title</h1>\n<p>Some <strong>bold</strong> text</p>\n", done["html"])

    invoke(runtime, 2, _uO("requestVersion" to 2))
    // A piece tagged with the old version 1 is ignored, so only "new" remains.
    invoke(runtime, 3, 1, "old", "")
    invoke(runtime, 3, 2, "new", "")
    invoke(runtime, 4, 2)
    assertEquals("new\n", finalSnapshot()["msgBody"])

    invoke(runtime, 2, _uO("requestVersion" to 3))
    invoke(runtime, 3, 3, "", "only thinking")
    invoke(runtime, 4, 3)
    // Thinking text alone still completes, with empty html.
    assertEquals(listOf("complete", "", "only thinking"), finalSnapshot().let { listOf(it["phase"], it["html"], it["thinkContent"]) })
  }

  @Test
  fun aiRequestSplitsThinkContentFromAnswer() {
    val server = startSseServer(200, listOf("<think>", "plan", "</think>", "Hello **world**").map { chunk(it) } + "[DONE]")
    startRequest(server.url)
    val done = finalSnapshot()
    // The <think> and </think> events move "plan" to thinkContent; [DONE] gives terminalSource
    // "done".
    assertEquals(listOf("complete", "plan", "Hello **world**\n", "done"), listOf("phase", "thinkContent", "msgBody", "terminalSource").map { done[it] })
    assertEquals("<p>Hello <strong>world</strong></p>\n", done["html"])
    server.stop(0)
  }

  @Test
  fun aiRequestFailuresEndInErrorSnapshots() {
    val denied = startSseServer(401, listOf())
    startRequest(denied.url)
    assertEquals(listOf("error", "http_401"), finalSnapshot().let { listOf(it["phase"], it["errCode"]) })
    denied.stop(0)

    // An empty url fails as invalid_request.
    startRequest("", requestVersion = 2)
    assertEquals("invalid_request", finalSnapshot()["errCode"])

    // An error object sent as a data event becomes the snapshot's errCode and errMsg.
    val provider = startSseServer(200, listOf("{\"error\":{\"code\":\"rate_limited\",\"message\":\"slow down\"}}"))
    startRequest(provider.url, requestVersion = 3)
    assertEquals(listOf(3, "rate_limited", "slow down"), finalSnapshot().let { listOf(it["requestVersion"], it["errCode"], it["errMsg"]) })
    provider.stop(0)
  }

  @Test
  fun cancelledRequestNeverCompletesAndDestroyClearsSnapshot() {
    // A 400 ms pause after each event leaves time to cancel mid-stream.
    val server = startSseServer(200, listOf(chunk("first"), chunk(" second"), "[DONE]"), pauseMillis = 400)
    startRequest(server.url)
    waitFor { snapshot()?.takeIf { it["phase"] == "snapshot" } }
    invoke(runtime, 6, 1)
    // Waits past the remaining events; the cancelled version never reaches complete.
    Thread.sleep(1200)
    assertEquals("snapshot", snapshot()!!["phase"])
    invoke(runtime, 7)
    assertEquals("", invoke(runtime, 5))
    server.stop(0)
  }
}
