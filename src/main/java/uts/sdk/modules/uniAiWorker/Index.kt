/*
 * Turns a streamed chat response and its growing Markdown into pieces a page can render.
 * WorkerStreamRequest posts on a daemon thread and feeds each read into an SSEStreamDecoder. It
 * hands data events, errors and a final status back to the UTS loop through setTimeout, and drops
 * them once abort has run. MarkdownPreprocessor skips unchanged text and closes a fence left open.
 * The HTML helpers measure table text, derive column widths and heights, write them as inline
 * styles, and split rendered HTML into table, code and html blocks.
 */
package uts.sdk.modules.uniAiWorker

import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uO
import io.dcloud.uts.plus
import io.dcloud.uts.setTimeout
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import kotlin.concurrent.thread
import kotlin.math.ceil

/**
 * 服务端事件流解码器：字节分片输入，按 data 事件回调；[DONE] 触发 doneCallback。
 */
open class SSEStreamDecoder(
	private val dataCallback: (data: String) -> Unit,
	private val doneCallback: () -> Unit,
) {
	/**
	 * Trailing bytes of a UTF-8 character cut by the last push; they are put in front of the next
	 * push.
	 */
	private var pendingBytes = ByteArray(0)
	/**
	 * Text after the last newline: an unfinished line waiting for its newline.
	 */
	private var pendingText = ""
	/**
	 * Data lines of the event being read; null means no data line yet, so a blank line then
	 * dispatches nothing.
	 */
	private var eventData: String? = null
	private var events: Number = 0
	private var dones: Number = 0

	/**
	 * Example: a push of "data: " plus the first byte of a three-byte character decodes 6 bytes,
	 * keeps 1 in pendingBytes and leaves "data: " in pendingText.
	 */
	fun push(buffer: ArrayBuffer) {
		val bytes = pendingBytes + buffer.bytes
		val complete = completeUtf8Length(bytes)
		pendingBytes = bytes.copyOfRange(complete, bytes.size)
		feed(String(bytes, 0, complete, Charsets.UTF_8))
	}

	/**
	 * Flushes a stream that ended without a final blank line. Leftover bytes are decoded as they
	 * are, a newline ends the last line, and dispatch sends any data still collected, so "data:
	 * tail" reaches dataCallback here.
	 */
	fun finish() {
		feed(String(pendingBytes, Charsets.UTF_8))
		pendingBytes = ByteArray(0)
		if (pendingText.length > 0) feed("\n")
		dispatch()
	}

	fun reset() {
		pendingBytes = ByteArray(0)
		pendingText = ""
		eventData = null
		events = 0
		dones = 0
	}

	fun pendingByteLength(): Number = pendingBytes.size

	fun pendingTextLength(): Number = pendingText.length

	fun eventCount(): Number = events

	fun doneCount(): Number = dones

	private fun feed(text: String) {
		// The last split element is the unfinished line, or an empty string when the text ended
		// with a newline.
		val lines = (pendingText + text).split("\n")
		pendingText = lines.last()
		for (line in lines.dropLast(1)) {
			val field = line.removeSuffix("\r")
			// A blank line ends the event; other lines, such as ": note" or "event: x", are
			// ignored.
			if (field.length == 0) {
				dispatch()
			} else if (field.startsWith("data:")) {
				// Only one space after the colon is removed; later data lines join with newlines,
				// so "data: a" then "data: b" give "a\nb".
				val value = field.substring(5).removePrefix(" ")
				eventData = if (eventData == null) value else eventData + "\n" + value
			}
		}
	}

	private fun dispatch() {
		val data = eventData ?: return
		eventData = null
		// The [DONE] marker is counted apart and never reaches dataCallback.
		if (data == "[DONE]") {
			dones += 1
			doneCallback()
		} else {
			events += 1
			dataCallback(data)
		}
	}

	/** Bytes that form whole UTF-8 characters; a character cut at the end waits for the next push. */
	private fun completeUtf8Length(bytes: ByteArray): Int {
		var lead = bytes.size - 1
		// Walks back over at most three continuation bytes (10xxxxxx) to the lead byte of the last
		// character.
		while (lead > bytes.size - 4 && lead > 0 && (bytes[lead].toInt() and 0xC0) == 0x80) lead--
		if (lead < 0) return bytes.size
		val first = bytes[lead].toInt() and 0xFF
		// The lead byte's high bits give the sequence length; a byte below 0xC0 counts as 1.
		val length = if (first >= 0xF0) 4 else if (first >= 0xE0) 3 else if (first >= 0xC0) 2 else 1
		// If the sequence runs past the end, the cut falls before its lead byte: a lead byte of
		// 0xE0–0xEF two bytes from the end needs 3 bytes, so those 2 wait.
		return if (lead + length > bytes.size) lead else bytes.size
	}
}

/**
 * 在独立线程发起流式 POST 请求；所有回调都经 setTimeout 交回 UTS 线程。
 */
open class WorkerStreamRequest(
	private val dataCallback: (data: String) -> Unit,
	private val errorCallback: (code: String, message: String) -> Unit,
	private val statusCallback: (source: String, networkChunkCount: Number, receivedBytes: Number) -> Unit,
) {
	@Volatile
	private var connection: HttpURLConnection? = null

	@Volatile
	private var aborted = false

	fun start(url: String, authorization: String, bodyJson: String, timeout: Number = 90000) {
		thread(isDaemon = true, name = "worker-stream-request") {
			var chunks: Number = 0
			var bytes: Number = 0
			var done = false
			// The done callback sets the local flag on this thread, so the loop stops at [DONE]
			// without waiting for the server to close; data events go through deliver.
			val decoder = SSEStreamDecoder({ data -> deliver { dataCallback(data) } }, { done = true })
			try {
				val conn = URL(url).openConnection() as HttpURLConnection
				connection = conn
				conn.requestMethod = "POST"
				conn.doOutput = true
				conn.connectTimeout = timeout.toInt()
				conn.readTimeout = timeout.toInt()
				conn.setRequestProperty("Authorization", authorization)
				conn.setRequestProperty("Content-Type", "application/json")
				conn.setRequestProperty("Accept", "text/event-stream")
				conn.outputStream.use { it.write(bodyJson.toByteArray(Charsets.UTF_8)) }
				val status = conn.responseCode
				if (status >= 400) {
					// The error body, or "HTTP 401" when the body is empty, becomes the message
					// under code "http_401".
					val body = conn.errorStream?.use { String(it.readBytes(), Charsets.UTF_8) } ?: ""
					deliver { errorCallback("http_$status", if (body.length > 0) body else "HTTP $status") }
					return@thread
				}
				val input = conn.inputStream
				val buffer = ByteArray(8192)
				while (!done) {
					val count = input.read(buffer)
					if (count < 0) break
					chunks += 1
					bytes += count
					// Copies only the bytes read, because the next read reuses buffer.
					decoder.push(ArrayBuffer(buffer.copyOf(count)))
				}
				// Runs only when the stream ended without [DONE], to flush a last event that lacks
				// its blank line.
				if (!done) decoder.finish()
				val source = if (done) "done" else "eof"
				// Three events "one", "two" and [DONE] make 11 + 11 + 14 = 36 bytes here.
				deliver { statusCallback(source, chunks, bytes) }
			} catch (e: SocketTimeoutException) {
				deliver { errorCallback("timeout", e.message ?: "请求超时") }
			} catch (e: Exception) {
				// Also catches the failure that abort's disconnect causes in a blocked read;
				// deliver then drops it because aborted is already set.
				deliver { errorCallback("network_error", e.message ?: e.toString()) }
			} finally {
				connection?.disconnect()
			}
		}
	}

	fun abort() {
		// The flag is set before disconnecting, so the error the disconnect provokes, and any
		// callback already queued, is dropped.
		aborted = true
		connection?.disconnect()
	}

	private fun deliver(callback: () -> Unit) {
		// The flag is checked when the queued callback runs, not when it is queued.
		setTimeout({
			if (!aborted) callback()
		}, 0)
	}
}

/**
 * 流式 Markdown 渲染前的预处理：内容未变返回 null，未闭合的代码围栏先补上。
 */
open class MarkdownPreprocessor {
	private var lastContent: String? = null

	fun process(content: String, isDone: Boolean): String? {
		// While streaming, unchanged content returns null so a render can be skipped; with isDone
		// the content is returned as it is, even with an open fence.
		if (!isDone && content == lastContent) return null
		lastContent = content
		if (isDone) return content
		var openFence: String? = null
		for (line in content.split("\n")) {
			// Group 1 is only the run of backticks or tildes, so "```js" gives "```".
			val fence = FENCE.find(line)?.groupValues?.get(1) ?: continue
			if (openFence == null) {
				openFence = fence
			} else if (fence[0] == openFence[0] && fence.length >= openFence.length && line.trim() == fence) {
				openFence = null
			}
		}
		if (openFence == null) return content
		// Closes with the opening run: "```js\nlet a" becomes "```js\nlet a\n```\n".
		return content + (if (content.endsWith("\n")) "" else "\n") + openFence + "\n"
	}
}

private val FENCE = Regex("^ {0,3}(`{3,}|~{3,})")
private val TABLE = Regex("<table[\\s\\S]*?</table>")
/**
 * Tables are tried first. TABLE has no groups, so group 1 is the code language and group 2 the
 * code body; both are empty for a table.
 */
private val BLOCK = Regex(TABLE.pattern + "|<pre><code(?: class=\"language-([^\"]*)\")?>([\\s\\S]*?)</code></pre>")
private val ROW = Regex("<tr[^>]*>([\\s\\S]*?)</tr>")
private val CELL = Regex("<t[hd][^>]*>([\\s\\S]*?)</t[hd]>")
private val TAG = Regex("<[^>]+>")
private val STYLE = Regex("style=\"([^\"]*)\"")
const val MARKDOWN_TABLE_MAX_COLUMN_WIDTH = 280

/** Tags removed, then the entities that the renderer writes decoded. */
private fun htmlText(html: String): String = html.replace(TAG, "")
	.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&")

/** 14 px for a CJK, full-width or emoji character, 8 px for any other. */
private fun textWidth(text: String): Number = text.codePoints().map { if (it >= 0x2E80) 14 else 8 }.sum()

private fun tableCells(table: String): List<List<String>> =
	ROW.findAll(table).map { row -> CELL.findAll(row.groupValues[1]).map { htmlText(it.groupValues[1]) }.toList() }.toList()

private fun tableRowTextWidths(cells: List<List<String>>): UTSArray<UTSArray<Number>> =
	UTSArray(cells.map { row -> UTSArray(row.map { textWidth(it) }) })

/**
 * Each column takes its widest cell; a row short of cells counts 0 there, and a table without rows
 * gives no columns.
 */
private fun tableColumnWidths(rows: UTSArray<UTSArray<Number>>, maxColumnWidth: Number): UTSArray<Number> {
	val columns = rows.maxOfOrNull { it.size } ?: 0
	val widest = (0 until columns).map { index -> rows.maxOf { it.getOrNull(index)?.toInt() ?: 0 } as Number }
	return resolveMarkdownTableColumnWidths(UTSArray(widest), maxColumnWidth)
}

/** Appends the declarations to each tag's style attribute, or adds one; a null style leaves the tag. */
private fun addStyle(html: String, tag: String, style: () -> String?): String =
	Regex("<($tag)(\\s[^>]*)?>").replace(html) { match ->
		val declarations = style() ?: return@replace match.value
		val attributes = match.groupValues[2]
		// An existing style is merged: its trailing semicolons are trimmed and empty parts are
		// dropped.
		if (STYLE.containsMatchIn(attributes)) {
			"<" + match.groupValues[1] + attributes.replace(STYLE) {
				"style=\"" + listOf(it.groupValues[1].trimEnd(';'), declarations).filter { it.length > 0 }.joinToString(";") + "\""
			} + ">"
		} else {
			"<" + match.groupValues[1] + attributes + " style=\"" + declarations + "\">"
		}
	}

fun markdownTableThemeColors(theme: String): UTSJSONObject {
	val dark = theme == "dark"
	return _uO(
		"borderColor" to (if (dark) "#3a3a3c" else "#e5e5e5"),
		"headerBackground" to (if (dark) "#2c2c2e" else "#f5f5f5"),
		"background" to (if (dark) "#1c1c1e" else "#ffffff"),
		"textColor" to (if (dark) "#e5e5e7" else "#333333"),
	)
}

fun applyMarkdownTableTheme(html: String, theme: String): String {
	val colors = markdownTableThemeColors(theme)
	val border = "border:1px solid " + colors.get("borderColor")
	val table = addStyle(html, "table") { "border-collapse:collapse;background-color:" + colors.get("background") + ";color:" + colors.get("textColor") }
	val header = addStyle(table, "th") { border + ";background-color:" + colors.get("headerBackground") }
	return addStyle(header, "td") { border }
}

/**
 * Each width is rounded up, padded by 24, raised to at least 60 and capped: 40 gives 64, 14 gives
 * 60, and 300 under a cap of 100 gives 100.
 */
fun resolveMarkdownTableColumnWidths(textWidths: UTSArray<Number>, maxColumnWidth: Number): UTSArray<Number> =
	UTSArray(textWidths.map { minOf(maxOf(ceil(it.toDouble()).toInt() + 24, 60), maxColumnWidth.toInt()) })

fun markdownTableContentWidth(columnWidths: UTSArray<Number>): Number =
	columnWidths.fold(0 as Number) { sum, width -> sum + width }

fun markdownTableContentHeight(rowTextWidths: UTSArray<UTSArray<Number>>, columnWidths: UTSArray<Number>): Number =
	rowTextWidths.fold(0 as Number) { sum, row ->
		val lines = row.withIndex().maxOfOrNull { (index, width) ->
			maxOf(1, ceil(width.toDouble() / (columnWidths[index].toDouble() - 24)).toInt())
		} ?: 1
		// A row's line count comes from its most wrapped cell: text width over column width less
		// 24, rounded up, at least 1. Each row adds 16 + 22 per line, so 300 in a 100 column makes
		// 4 lines and 104.
		sum + (16 + 22 * lines)
	}

fun applyMarkdownTableColumnWidths(html: String, columnWidths: UTSArray<Number>): String {
	val rows = ROW.replace(html) { row ->
		var index = 0
		// style is called once per cell in order, so index walks the widths; cells past the last
		// width get null and stay unstyled.
		addStyle(row.value, "t[hd]") { columnWidths.getOrNull(index++)?.let { "width:" + it + "px" } }
	}
	return addStyle(rows, "table") { "width:" + markdownTableContentWidth(columnWidths) + "px" }
}

fun prepareMarkdownTable(html: String, maxColumnWidth: Number = MARKDOWN_TABLE_MAX_COLUMN_WIDTH): String =
	applyMarkdownTableColumnWidths(html, tableColumnWidths(tableRowTextWidths(tableCells(html)), maxColumnWidth))

/**
 * 把 HTML 切成 table、code、html 块；未完成时最后一块标记为未完成。
 */
fun buildMarkdownHtmlBlocks(html: String, isDone: Boolean = true): UTSArray<MarkdownHtmlBlock> {
	val blocks = UTSArray<MarkdownHtmlBlock>()
	fun add(kind: String, blockHtml: String, text: String, language: String = "", widths: UTSArray<Number> = UTSArray(), rows: UTSArray<UTSArray<Number>> = UTSArray()) {
		// The key's number is the block's place in the whole list: html-0, table-1, code-2.
		blocks.add(MarkdownHtmlBlock(kind, kind + "-" + blocks.size, blockHtml, text, language, true, widths, rows))
	}
	fun addHtml(part: String) {
		// Whitespace-only gaps make no block and take no number.
		if (part.isNotBlank()) add("html", part, htmlText(part))
	}
	var last = 0
	for (match in BLOCK.findAll(html)) {
		addHtml(html.substring(last, match.range.first))
		if (match.value.startsWith("<table")) {
			val cells = tableCells(match.value)
			val rows = tableRowTextWidths(cells)
			val widths = tableColumnWidths(rows, MARKDOWN_TABLE_MAX_COLUMN_WIDTH)
			// A table's plain text joins cells with tabs and rows with newlines.
			val text = cells.joinToString("\n") { it.joinToString("\t") }
			add("table", applyMarkdownTableColumnWidths(match.value, widths), text, "", widths, rows)
		} else {
			add("code", match.value, htmlText(match.groupValues[2]), match.groupValues[1])
		}
		last = match.range.last + 1
	}
	addHtml(html.substring(last))
	// Only the final block, of any kind, is marked incomplete while streaming.
	if (!isDone) blocks.lastOrNull()?.isComplete = false
	return blocks
}

/**
 * 为每个表格设置列宽；流式未完成时，位于末尾的表格仍在追加行，保持原样。
 */
fun prepareMarkdownHtml(html: String, isDone: Boolean = true): String =
	TABLE.replace(html) { match ->
		if (!isDone && html.substring(match.range.last + 1).isBlank()) match.value else prepareMarkdownTable(match.value)
	}
