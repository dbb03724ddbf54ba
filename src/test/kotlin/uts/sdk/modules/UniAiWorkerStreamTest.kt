/*
 * Tests the SSE decoder and the streaming request through the bridge; callbacks push strings into
 * one queue, so their order can be checked.
 */
package uts.sdk.modules

import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.UTSCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

class UniAiWorkerStreamTest {
  private val worker = "uni-ai-worker"
  private val received = LinkedBlockingQueue<String>()

  @Before
  fun register() = registerModules()

  private fun next(): String? = received.poll(5, TimeUnit.SECONDS)

  @Test
  fun decodesEventsSplitAcrossPushes() {
    val decoder = construct(worker, 0, UTSCallback { received.add(it[0] as String) }, UTSCallback { received.add("done") })
    val bytes = "data: 你好\n\ndata: a\ndata: b\r\n\n: note\nevent: x\ndata: [DONE]\n\ndata: tail".toByteArray()
    // The first 7 bytes end one byte into 你, so 1 byte and the 6 characters "data: " wait.
    invoke(worker, 1, decoder, ArrayBuffer(bytes.copyOfRange(0, 7)))
    assertEquals(listOf(1, 6), listOf(invoke(worker, 4, decoder), invoke(worker, 5, decoder)))
    invoke(worker, 1, decoder, ArrayBuffer(bytes.copyOfRange(7, bytes.size)))
    // The comment and event lines are ignored, the two data lines join, CRLF counts as a line end,
    // and [DONE] goes to the done callback.
    assertEquals(listOf("你好", "a\nb", "done"), received.toList())
    // Only "data: tail", 10 characters, is still pending, after two data events and one done.
    assertEquals(listOf(0, 10, 2, 1), (4..7).map { invoke(worker, it, decoder) })

    // Finishing flushes the unterminated last event.
    invoke(worker, 2, decoder)
    assertEquals("tail", received.last())
    // Reset clears the buffers and counters.
    invoke(worker, 3, decoder)
    assertEquals(listOf(0, 0, 0, 0), (4..7).map { invoke(worker, it, decoder) })
  }

  private fun startRequest(url: String): Any? {
    val request = construct(worker, 8,
      UTSCallback { received.add("data " + it[0]) },
      UTSCallback { received.add("error " + it[0] + " " + it[1]) },
      UTSCallback { received.add("status " + it.joinToString(" ")) },
    )
    invoke(worker, 9, request, url, "Bearer test", "{}")
    return request
  }

  @Test
  fun streamRequestDeliversEventsThenStatus() {
    val server = startSseServer(200, listOf("one", "two", "[DONE]"))
    startRequest(server.url)
    assertEquals("data one", next())
    assertEquals("data two", next())
    // The three events take 11 + 11 + 14 = 36 bytes; the chunk count depends on how reads split.
    assertTrue(Regex("status done [1-9]\\d* 36").matches(next()!!))
    assertNull(received.poll(300, TimeUnit.MILLISECONDS))
    server.stop(0)
  }

  @Test
  fun streamRequestReportsHttpErrorsAndStaysQuietAfterAbort() {
    val denied = startSseServer(401, listOf())
    startRequest(denied.url)
    assertEquals("error http_401 denied", next())
    denied.stop(0)

    val slow = startSseServer(200, listOf("one", "two", "[DONE]"), pauseMillis = 300)
    val request = startRequest(slow.url)
    assertEquals("data one", next())
    invoke(worker, 10, request)
    // After abort nothing arrives, not even the error from the closed connection.
    assertNull(received.poll(1200, TimeUnit.MILLISECONDS))
    slow.stop(0)
  }
}
