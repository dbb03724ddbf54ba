// Stand-in for the model provider's chat-completions server, which can't be had here: a small
// local HTTP server that streams the request's last message back as server-sent events (an echo
// model), one event per word and one per run of whitespace, then [DONE].
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress

fun main(args: Array<String>) {
  val port = args.firstOrNull()?.toInt() ?: 8787
  val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
  server.createContext("/") { exchange -> exchange.use { answer(it) } }
  server.start()
  println("echo chat server: http://127.0.0.1:$port/")
}

private fun answer(exchange: HttpExchange) {
  // Only the presence of an Authorization header is checked, and any value passes, whereas a real
  // provider answers 401 for an unknown key.
  if (exchange.requestHeaders.getFirst("Authorization") == null) {
    return fail(exchange, 401, "unauthorized", "missing Authorization header")
  }
  val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
  val content = runCatching {
    JsonParser.parseString(body).asJsonObject.getAsJsonArray("messages").last().asJsonObject.get("content").asString
  }.getOrNull() ?: return fail(exchange, 400, "invalid_request", "body must be JSON with messages")
  exchange.responseHeaders.set("Content-Type", "text/event-stream")
  exchange.sendResponseHeaders(200, 0)
  val out = exchange.responseBody
  for (piece in Regex("\\s+|\\S+").findAll(content)) {
    out.write("data: {\"choices\":[{\"delta\":{\"content\":${JsonPrimitive(piece.value)}}}]}\n\n".toByteArray())
    out.flush()
  }
  out.write("data: [DONE]\n\n".toByteArray())
}

private fun fail(exchange: HttpExchange, status: Int, code: String, message: String) {
  val body = "{\"error\":{\"code\":\"$code\",\"message\":\"$message\"}}".toByteArray()
  exchange.responseHeaders.set("Content-Type", "application/json")
  exchange.sendResponseHeaders(status, body.size.toLong())
  exchange.responseBody.write(body)
}
