/*
 * Turns a streamed AI response into throttled Markdown-to-HTML snapshots inside a worker and posts
 * them back as JSON. The text comes either from a WorkerStreamRequest the task starts itself or
 * from chunks the host pushes in. onMessage dispatches on action: start and start-markdown call
 * resetState, which cancels the previous run and adopts a new requestVersion. Later append,
 * complete and cancel messages are honored only when their requestVersion matches. Text
 * accumulates in content and reasoningContent, scheduleHtmlSnapshot keeps at most one render timer
 * pending, and complete or fail set finished and post the last snapshot.
 */
package uts.sdk.modules.uniAiWorkerRuntime

import io.dcloud.uts.Date
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.clearTimeout
import io.dcloud.uts.compareTo
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.setTimeout
import io.dcloud.uts.worker.WorkerTaskImpl
import uts.sdk.modules.uniAiWorker.MarkdownPreprocessor
import uts.sdk.modules.uniAiWorker.WorkerStreamRequest
import uts.sdk.modules.uniAiWorker.prepareMarkdownHtml
import uts.sdk.modules.uniCmark.initMd2html
import uts.sdk.modules.uniCmark.isMd2htmlAvailable
import uts.sdk.modules.uniCmark.md2html
import uts.sdk.modules.uniCmark.md2json

open class AiRequestWorkerTask : WorkerTaskImpl() {
  /**
   * Generation id of the current request; append, complete and cancel messages carrying any other
   * value are ignored.
   */
  private var requestVersion: Number = 0
  private var snapshotVersion: Number = 0
  private var renderInterval: Number = 300
  private var startedAt: Number = 0
  private var content: String = ""
  private var reasoningContent: String = ""
  /**
   * True while inside a think block opened by a content delta of exactly "<think>"; while set,
   * content deltas are routed to reasoningContent.
   */
  private var hasThinkContent: Boolean = false
  private var eventCount: Number = 0
  private var networkChunkCount: Number = 0
  private var receivedBytes: Number = 0
  private var terminalSource: String = ""
  /**
   * Zero means no render timer is pending; any other value is the handle returned by setTimeout.
   */
  private var renderTimer: Number = 0
  /**
   * Set by complete, fail and cancelCurrent; once set, incoming deltas and SSE events are dropped
   * and no new render timer is armed.
   */
  private var finished: Boolean = false
  private var streamRequest: WorkerStreamRequest? = null
  private var preprocessor: MarkdownPreprocessor = MarkdownPreprocessor()

  /**
   * Posts phase ready once the cmark converter has initialised, or init-error with the error
   * message or a fixed fallback text.
   */
  override fun entry() {
    initMd2html().then({
      this.postMessage(_uO("phase" to "ready"))
    }).catch({ e: Any? ->
      this.postMessage(_uO(
        "phase" to "init-error",
        "errMsg" to (if (e is UTSError) e.message else "cmark-gfm WebAssembly 初始化失败")
      ))
    })
  }

  override fun onMessage(message: Any) {
    val payload = message as UTSJSONObject
    val action = readMessageString(payload, "action")

    if (action == "start") {
      this.startRequest(payload)
      return
    }

    if (action == "start-markdown") {
      this.startMarkdown(payload)
      return
    }

    if (action == "append-markdown") {
      // Chunks left over from an earlier request version are dropped without any reply.
      if (numberEquals(readMessageNumber(payload, "requestVersion"), this.requestVersion)) {
        this.appendExternalMarkdown(
          readMessageString(payload, "content"),
          readMessageString(payload, "reasoningContent")
        )
      }
      return
    }

    if (action == "complete-markdown") {
      if (numberEquals(readMessageNumber(payload, "requestVersion"), this.requestVersion)) {
        this.complete()
      }
      return
    }

    // Unknown actions are ignored.
    if (action != "cancel") return
    if (numberEquals(readMessageNumber(payload, "requestVersion"), this.requestVersion)) this.cancelCurrent()
  }

  private fun resetState(requestVersion: Number, renderInterval: Number) {
    // Cancels first so the previous generation's timer and stream cannot post into the new one;
    // this sets finished, which is cleared again further down.
    this.cancelCurrent()
    this.requestVersion = requestVersion
    this.snapshotVersion = 0
    this.renderInterval = renderInterval
    this.startedAt = Date.now()
    this.content = ""
    this.reasoningContent = ""
    this.hasThinkContent = false
    this.eventCount = 0
    this.networkChunkCount = 0
    this.receivedBytes = 0
    this.terminalSource = ""
    this.finished = false
    this.preprocessor = MarkdownPreprocessor()
  }

  private fun startRequest(payload: UTSJSONObject) {
    val requestVersion = readMessageNumber(payload, "requestVersion")
    val url = readMessageString(payload, "url")
    val authorization = readMessageString(payload, "authorization")
    val bodyJson = readMessageString(payload, "bodyJson")
    // A missing timeout falls back to 90000 and a missing render interval to 300.
    val timeout = readMessageNumber(payload, "timeout", 90000)
    // State is reset before validation, so even an invalid request cancels the previous one and
    // its error snapshot carries the new version.
    this.resetState(requestVersion, readMessageNumber(payload, "renderInterval", 300))
    if (requestVersion <= 0 || url.length == 0 || authorization.length == 0 || bodyJson.length == 0) {
      this.fail("invalid_request", "Worker 请求参数不完整")
      return
    }

    val stream = WorkerStreamRequest(
      { data: String -> this.handleSseEvent(data) },
      { code: String, message: String -> this.fail(code, message) },
      { source: String, chunks: Number, bytes: Number ->
        this.networkChunkCount = chunks
        this.receivedBytes = bytes
        this.terminalSource = source
        this.complete()
      }
    )
    this.streamRequest = stream
    stream.start(url, authorization, bodyJson, timeout)
  }

  private fun startMarkdown(payload: UTSJSONObject) {
    val requestVersion = readMessageNumber(payload, "requestVersion")
    this.resetState(requestVersion, readMessageNumber(payload, "renderInterval", 300))
    if (requestVersion <= 0) {
      this.fail("invalid_markdown_request", "Worker Markdown 请求参数不完整")
      return
    }
    // Marks host-fed mode; the text then arrives through append-markdown and the run ends with
    // complete-markdown.
    this.terminalSource = "external"
  }

  private fun appendExternalMarkdown(contentDelta: String, reasoningDelta: String) {
    if (this.finished) return
    if (contentDelta.length > 0) this.content = this.content + contentDelta
    if (reasoningDelta.length > 0) this.reasoningContent = this.reasoningContent + reasoningDelta
    // Each append message counts as one event and one chunk, even if both deltas are empty, but
    // only non-empty text schedules a render.
    this.eventCount = this.eventCount + 1
    this.networkChunkCount = this.networkChunkCount + 1
    // Adds string lengths rather than encoded bytes, e.g. deltas "ab" and "c" add 3.
    this.receivedBytes = this.receivedBytes + (contentDelta.length + reasoningDelta.length)
    if (contentDelta.length > 0 || reasoningDelta.length > 0) this.scheduleHtmlSnapshot()
  }

  private fun handleSseEvent(data: String) {
    if (this.finished) return
    val payload: UTSJSONObject
    val chunk: WorkerAiChunk
    try {
      // Parsed twice: once loosely to look for an error object, once typed to read choices; if
      // either parse throws, the request fails.
      payload = JSON.parse<UTSJSONObject>(data) as UTSJSONObject
      chunk = JSON.parse<WorkerAiChunk>(data) as WorkerAiChunk
    } catch (e: Throwable) {
      this.fail("invalid_sse_json", "AI 流数据解析失败")
      return
    }

    // A provider error object ends the request with its code and message, or with default texts
    // when those fields are absent.
    val error = payload.getJSON("error")
    if (error != null) {
      this.fail(
        error.getString("code", "provider_error"),
        error.getString("message", "模型服务请求失败")
      )
      return
    }

    this.eventCount = this.eventCount + 1

    // ---- thinkContent 提取逻辑 ----
    var msgContent = chunk.choices?.get(0)?.delta?.content ?: ""
    var thinkContent = chunk.choices?.get(0)?.delta?.reasoning_content ?: ""
    // The opening tag is recognised only before any content has accumulated and only when a delta
    // is exactly "<think>"; a tag split across deltas or sharing a delta with text stays ordinary
    // content.
    if (this.content.length == 0) {
      if (msgContent == "<think>") {
        this.hasThinkContent = true
        msgContent = ""
      }
    }

    // 处理 message 和 reasoning content
    if (this.hasThinkContent) {
      if (msgContent == "</think>") {
        this.hasThinkContent = false
      } else {
        // Inside the block the content delta replaces any reasoning_content of the same chunk,
        // e.g. deltas "<think>", "plan", "</think>", "Hi" give reasoning "plan" and content "Hi".
        thinkContent = msgContent
      }
      msgContent = ""
    }

    // 累积内容
    if (msgContent.length > 0) this.content = this.content + msgContent
    if (thinkContent.length > 0) this.reasoningContent = this.reasoningContent + thinkContent

    // 判断是否需要发送 snapshot
    if (msgContent.length > 0 || thinkContent.length > 0) this.scheduleHtmlSnapshot()
  }

  private fun scheduleHtmlSnapshot() {
    // Batches deltas: with interval 300 and deltas at 0, 100 and 250 ms, one snapshot fires at
    // about 300 ms covering all three.
    if (!numberEquals(this.renderTimer, 0) || this.finished) return
    this.renderTimer = setTimeout({
      // Cleared before publishing so the next delta can arm a fresh timer.
      this.renderTimer = 0
      this.publishSnapshot(false)
    }, this.renderInterval)
  }

  private fun complete() {
    if (this.finished) return
    this.finished = true
    // Drops a pending intermediate render so no non-final snapshot can follow the final one.
    if (!numberEquals(this.renderTimer, 0)) clearTimeout(this.renderTimer)
    this.renderTimer = 0
    if (!this.content.endsWith("\n")) this.content = this.content + "\n"
    this.publishSnapshot(true)
    this.streamRequest = null
  }

  private fun publishSnapshot(isDone: Boolean) {
    // Intermediate ticks with no text are skipped, but the final call always proceeds, so complete
    // posts a snapshot even for an empty reply.
    if (this.content.length == 0 && this.reasoningContent.length == 0 && !isDone) return

    val processed = this.preprocessor.process(this.content, isDone)
    // A null result from the preprocessor skips this snapshot silently rather than failing.
    if (processed == null) return
    if (!isMd2htmlAvailable()) {
      this.fail("markdown_html_unavailable", "cmark-gfm Markdown HTML 转换器不可用")
      return
    }

    var html = ""
    var ast = ""
    try {
      html = md2html(processed)
      // Empty HTML from input with text counts as a failure; whitespace alone renders to nothing.
      if (processed.trim().length > 0 && html.length == 0) {
        this.fail("markdown_html_failed", "cmark-gfm Markdown HTML 转换失败")
        return
      }
      html = prepareMarkdownHtml(html, isDone)
      // The same emptiness check is repeated after post-processing.
      if (processed.trim().length > 0 && html.length == 0) {
        this.fail("markdown_html_failed", "Markdown HTML 后处理失败")
        return
      }
    } catch (e: Throwable) {
      this.fail("markdown_html_failed", if (e is UTSError) e.message else "Markdown HTML 转换失败")
      return
    }
    try {
      // The AST is optional: if md2json throws, the snapshot is still sent with an empty ast.
      ast = md2json(processed)
    } catch (e: Throwable) {
      ast = ""
    }
    // Incremented for every posted snapshot, including error snapshots from fail, so the receiver
    // can order them.
    this.snapshotVersion = this.snapshotVersion + 1
    val compactSnapshot = _uO(
      "requestVersion" to this.requestVersion,
      "snapshotVersion" to this.snapshotVersion,
      "phase" to (if (isDone) "complete" else "snapshot"),
      "msgBody" to this.content,
      "thinkContent" to this.reasoningContent.trim(),
      "renderMode" to "html",
      "html" to html,
      "htmlLength" to html.length,
      "ast" to ast,
      "astLength" to ast.length,
      "isDone" to isDone,
      "eventCount" to this.eventCount,
      "networkChunkCount" to this.networkChunkCount,
      "receivedBytes" to this.receivedBytes,
      "terminalSource" to this.terminalSource,
      "elapsed" to (Date.now() - this.startedAt),
      "errCode" to "",
      "errMsg" to ""
    )
    // Sent as a JSON string inside snapshotJson, or an empty string if stringify returns null.
    val snapshotJson = JSON.stringify(compactSnapshot)
    this.postMessage(_uO(
      "phase" to "snapshot",
      "snapshotJson" to (snapshotJson ?: "")
    ))
  }

  private fun fail(code: String, message: String?) {
    // Conversion errors are let through even after finished, because complete sets finished before
    // its final render; any other error after the end is dropped.
    if (this.finished && code != "markdown_html_unavailable" && code != "markdown_html_failed") return
    this.finished = true
    if (!numberEquals(this.renderTimer, 0)) clearTimeout(this.renderTimer)
    this.renderTimer = 0
    // Aborting the stream stops further callbacks for this request.
    this.streamRequest?.abort()
    this.streamRequest = null
    this.snapshotVersion = this.snapshotVersion + 1
    val compactSnapshot = _uO(
      "requestVersion" to this.requestVersion,
      "snapshotVersion" to this.snapshotVersion,
      "phase" to "error",
      "msgBody" to this.content,
      "thinkContent" to this.reasoningContent.trim(),
      "renderMode" to "",
      "html" to "",
      "htmlLength" to 0,
      "ast" to "",
      "astLength" to 0,
      "isDone" to false,
      "eventCount" to this.eventCount,
      "networkChunkCount" to this.networkChunkCount,
      "receivedBytes" to this.receivedBytes,
      "terminalSource" to this.terminalSource,
      "elapsed" to (Date.now() - this.startedAt),
      "errCode" to code,
      "errMsg" to message
    )
    val snapshotJson = JSON.stringify(compactSnapshot)
    this.postMessage(_uO(
      "phase" to "snapshot",
      "snapshotJson" to (snapshotJson ?: "")
    ))
  }

  private fun cancelCurrent() {
    if (!numberEquals(this.renderTimer, 0)) clearTimeout(this.renderTimer)
    this.renderTimer = 0
    // Cancelling posts nothing; it only stops the timer and stream and blocks further work until
    // the next start.
    this.finished = true
    this.streamRequest?.abort()
    this.streamRequest = null
  }
}
