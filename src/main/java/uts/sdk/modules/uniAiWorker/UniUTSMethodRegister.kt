/*
 * Registers one handler for the "uni-ai-worker" module with UTSBridge and routes each numeric
 * method id to a constructor, an instance method or a top-level function of the SSE decoder, the
 * worker stream request and the markdown helpers. Constructor ids (0, 8, 11) build an object and
 * return what registerJavaScriptClassInstance gives back for it. Instance ids (1 to 7, 9, 10, 12)
 * expect that object as args[0], followed by the call's own arguments. Ids 13 to 21 call plain
 * functions with no receiver. Every branch checks the argument count before casting and throws
 * UTSError on a mismatch or an unknown id.
 */
package uts.sdk.modules.uniAiWorker

import io.dcloud.uts.ArrayBuffer
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSError
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString

open class UniUTSMethodRegister {
	companion object {
		fun registerUTSMethod() {
			// Ids are tested one by one with numberEquals, and the first match returns its call's
			// result as the bridge call's result.
			UTSBridge.registerUTSMethod("uni-ai-worker", methodHandler@{ methodId: Number, args: Array<Any?> ->
				if(methodId.numberEquals(0)){
					// Constructors have no receiver, so the reported count is args.size itself.
					// The instance branches below subtract one for args[0]: a push call with
					// instance and buffer has size 2 and reports "got 1".
					if (args.size != 2) {
						throw UTSError("SSEStreamDecoder.constructor parameters length error, got " + args.size + " parameters")
					}
					// Wrap the JS callbacks once and cache the wrapper on the callback object
					var dataCallback = (args[0] as UTSCallback).fnJS
					if (dataCallback == null) {
						dataCallback = fun(data: String) { (args[0] as UTSCallback).invoke(data) }
						(args[0] as UTSCallback).fnJS = dataCallback
					}
					// The done wrapper takes no arguments and calls invoke with none.
					var doneCallback = (args[1] as UTSCallback).fnJS
					if (doneCallback == null) {
						doneCallback = fun() { (args[1] as UTSCallback).invoke() }
						(args[1] as UTSCallback).fnJS = doneCallback
					}
					// JavaScript passes the returned value back as args[0] for ids 1 to 7, where
					// it is cast to SSEStreamDecoder.
					return@methodHandler UTSBridge.registerJavaScriptClassInstance(SSEStreamDecoder(dataCallback as (data: String) -> Unit,doneCallback as () -> Unit));
				} else if(methodId.numberEquals(1)){
					if (args.size != 2) {
						throw UTSError("SSEStreamDecoder.push parameters length error, got " + (args.size - 1) + " parameters")
					}
					// The count check only covers size. A second argument that is not an
					// ArrayBuffer fails the cast with a ClassCastException rather than a UTSError.
					return@methodHandler (args[0] as SSEStreamDecoder).push(args[1] as ArrayBuffer);
				} else if(methodId.numberEquals(2)){
					if (args.size != 1) {
						throw UTSError("SSEStreamDecoder.finish parameters length error, got " + (args.size - 1) + " parameters")
					}
					return@methodHandler (args[0] as SSEStreamDecoder).finish();
				} else if(methodId.numberEquals(3)){
					if (args.size != 1) {
						throw UTSError("SSEStreamDecoder.reset parameters length error, got " + (args.size - 1) + " parameters")
					}
					return@methodHandler (args[0] as SSEStreamDecoder).reset();
				} else if(methodId.numberEquals(4)){
					if (args.size != 1) {
						throw UTSError("SSEStreamDecoder.pendingByteLength parameters length error, got " + (args.size - 1) + " parameters")
					}
					return@methodHandler (args[0] as SSEStreamDecoder).pendingByteLength();
				} else if(methodId.numberEquals(5)){
					if (args.size != 1) {
						throw UTSError("SSEStreamDecoder.pendingTextLength parameters length error, got " + (args.size - 1) + " parameters")
					}
					return@methodHandler (args[0] as SSEStreamDecoder).pendingTextLength();
				} else if(methodId.numberEquals(6)){
					if (args.size != 1) {
						throw UTSError("SSEStreamDecoder.eventCount parameters length error, got " + (args.size - 1) + " parameters")
					}
					return@methodHandler (args[0] as SSEStreamDecoder).eventCount();
				} else if(methodId.numberEquals(7)){
					if (args.size != 1) {
						throw UTSError("SSEStreamDecoder.doneCount parameters length error, got " + (args.size - 1) + " parameters")
					}
					return@methodHandler (args[0] as SSEStreamDecoder).doneCount();
				} else if(methodId.numberEquals(8)){
					if (args.size != 3) {
						throw UTSError("WorkerStreamRequest.constructor parameters length error, got " + args.size + " parameters")
					}
					// Wrap the JS callbacks once and cache the wrapper on the callback object
					var dataCallback = (args[0] as UTSCallback).fnJS
					if (dataCallback == null) {
						dataCallback = fun(data: String) { (args[0] as UTSCallback).invoke(data) }
						(args[0] as UTSCallback).fnJS = dataCallback
					}
					var errorCallback = (args[1] as UTSCallback).fnJS
					if (errorCallback == null) {
						// Forwards both strings to invoke in the order code, message.
						errorCallback = fun(code: String, message: String) { (args[1] as UTSCallback).invoke(code, message) }
						(args[1] as UTSCallback).fnJS = errorCallback
					}
					var statusCallback = (args[2] as UTSCallback).fnJS
					if (statusCallback == null) {
						// Forwards source, chunk count and received byte count to invoke in that
						// order.
						statusCallback = fun(source: String, networkChunkCount: Number, receivedBytes: Number) { (args[2] as UTSCallback).invoke(source, networkChunkCount, receivedBytes) }
						(args[2] as UTSCallback).fnJS = statusCallback
					}
					return@methodHandler UTSBridge.registerJavaScriptClassInstance(WorkerStreamRequest(dataCallback as (data: String) -> Unit,errorCallback as (code: String, message: String) -> Unit,statusCallback as (source: String, networkChunkCount: Number, receivedBytes: Number) -> Unit));
				} else if(methodId.numberEquals(9)){
					// start takes three Strings, plus an optional trailing Number. Size 4 calls it
					// without the Number, and size 5 passes args[4]. For any other size, for
					// example 6, the error reports 5 parameters.
					when (args.size) {
						4 -> {
							return@methodHandler (args[0] as WorkerStreamRequest).start(args[1] as String, args[2] as String, args[3] as String);
						}
						5 -> {
							return@methodHandler (args[0] as WorkerStreamRequest).start(args[1] as String, args[2] as String, args[3] as String, args[4] as Number);
						}
						else -> throw UTSError("WorkerStreamRequest.start parameters length error, got " + (args.size - 1) + " parameters")
					}
				} else if(methodId.numberEquals(10)){
					if (args.size != 1) {
						throw UTSError("WorkerStreamRequest.abort parameters length error, got " + (args.size - 1) + " parameters")
					}
					return@methodHandler (args[0] as WorkerStreamRequest).abort();
				} else if(methodId.numberEquals(11)){
					// The constructor takes no arguments, so args must be empty.
					if (args.size != 0) {
						throw UTSError("MarkdownPreprocessor.constructor parameters length error, got " + args.size + " parameters")
					}
					return@methodHandler UTSBridge.registerJavaScriptClassInstance(MarkdownPreprocessor());
				} else if(methodId.numberEquals(12)){
					if (args.size != 3) {
						throw UTSError("MarkdownPreprocessor.process parameters length error, got " + (args.size - 1) + " parameters")
					}
					// Both the String and the Boolean are required here, so args.size must be
					// exactly 3 including the instance.
					return@methodHandler (args[0] as MarkdownPreprocessor).process(args[1] as String, args[2] as Boolean);
				} else if(methodId.numberEquals(13)){
					// Plain functions have no instance in args, so their error messages report
					// args.size unchanged.
					if (args.size != 1) {
						throw UTSError("markdownTableThemeColors parameters length error, got " + args.size + " parameters")
					}
					return@methodHandler markdownTableThemeColors(args[0] as String);
				} else if(methodId.numberEquals(14)){
					// The Boolean is optional: size 1 uses the function's own handling of the
					// missing flag, and size 2 passes args[1].
					when (args.size) {
						1 -> {
							return@methodHandler prepareMarkdownHtml(args[0] as String);
						}
						2 -> {
							return@methodHandler prepareMarkdownHtml(args[0] as String, args[1] as Boolean);
						}
						else -> throw UTSError("prepareMarkdownHtml parameters length error, got " + args.size + " parameters")
					}
				} else if(methodId.numberEquals(15)){
					when (args.size) {
						1 -> {
							return@methodHandler buildMarkdownHtmlBlocks(args[0] as String);
						}
						2 -> {
							return@methodHandler buildMarkdownHtmlBlocks(args[0] as String, args[1] as Boolean);
						}
						else -> throw UTSError("buildMarkdownHtmlBlocks parameters length error, got " + args.size + " parameters")
					}
				} else if(methodId.numberEquals(16)){
					if (args.size != 2) {
						throw UTSError("resolveMarkdownTableColumnWidths parameters length error, got " + args.size + " parameters")
					}
					// Generic casts are unchecked at run time, so elements that are not Numbers
					// are only caught when the function reads them.
					return@methodHandler resolveMarkdownTableColumnWidths(args[0] as UTSArray<Number>, args[1] as Number);
				} else if(methodId.numberEquals(17)){
					if (args.size != 1) {
						throw UTSError("markdownTableContentWidth parameters length error, got " + args.size + " parameters")
					}
					return@methodHandler markdownTableContentWidth(args[0] as UTSArray<Number>);
				} else if(methodId.numberEquals(18)){
					if (args.size != 2) {
						throw UTSError("markdownTableContentHeight parameters length error, got " + args.size + " parameters")
					}
					// Expects an array of Number arrays, with a flat Number array as the second
					// argument.
					return@methodHandler markdownTableContentHeight(args[0] as UTSArray<UTSArray<Number>>, args[1] as UTSArray<Number>);
				} else if(methodId.numberEquals(19)){
					if (args.size != 2) {
						throw UTSError("applyMarkdownTableColumnWidths parameters length error, got " + args.size + " parameters")
					}
					return@methodHandler applyMarkdownTableColumnWidths(args[0] as String, args[1] as UTSArray<Number>);
				} else if(methodId.numberEquals(20)){
					if (args.size != 2) {
						throw UTSError("applyMarkdownTableTheme parameters length error, got " + args.size + " parameters")
					}
					return@methodHandler applyMarkdownTableTheme(args[0] as String, args[1] as String);
				} else if(methodId.numberEquals(21)){
					// The trailing Number is optional: size 1 omits it, and size 2 passes args[1].
					when (args.size) {
						1 -> {
							return@methodHandler prepareMarkdownTable(args[0] as String);
						}
						2 -> {
							return@methodHandler prepareMarkdownTable(args[0] as String, args[1] as Number);
						}
						else -> throw UTSError("prepareMarkdownTable parameters length error, got " + args.size + " parameters")
					}
				} else {
					// Any id outside 0 to 21 ends here, and the id is formatted in base 10 in the
					// message.
					throw UTSError("methodId ${methodId.toString(10)} not found in module uni-ai-worker");
				}
			});
		}
	}
}
