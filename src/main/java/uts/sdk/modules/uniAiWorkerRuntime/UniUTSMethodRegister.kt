/*
 * Dispatches numbered calls from the UTS bridge to the functions of the "uni-ai-worker-runtime"
 * module. registerUTSMethod installs one handler under that module name. The handler chooses a
 * function by methodId 0 to 7, checks the argument count, casts each argument and returns that
 * function's result. For ids 1 and 2, the single argument is a UTSJSONObject, which the two
 * factory methods turn into typed options objects. Any other id throws a UTSError.
 */
package uts.sdk.modules.uniAiWorkerRuntime

import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject

class UniUTSMethodRegister {
    companion object {
        /**
         * Reads eight keys by name and passes them positionally, so the order must match the
         * constructor's parameters. requestVersion, provider, model, url, authorization and
         * bodyJson are non-null casts, so a missing key or a wrong type throws. renderInterval and
         * timeout may be absent and then arrive as null.
         */
        fun createUTSAiWorkerStartOptions(options: UTSJSONObject): AiWorkerStartOptions {
            return AiWorkerStartOptions(
                options.get("requestVersion") as Number,
                options.get("provider") as String,
                options.get("model") as String,
                options.get("url") as String,
                options.get("authorization") as String,
                options.get("bodyJson") as String,
                options.get("renderInterval") as Number?,
                options.get("timeout") as Number?
            )
        }
        /**
         * Only requestVersion is required here; a missing renderInterval becomes null.
         */
        fun createUTSAiWorkerMarkdownStartOptions(options: UTSJSONObject): AiWorkerMarkdownStartOptions {
            return AiWorkerMarkdownStartOptions(
                options.get("requestVersion") as Number,
                options.get("renderInterval") as Number?
            )
        }
        fun registerUTSMethod() {
            UTSBridge.registerUTSMethod("uni-ai-worker-runtime", { methodId: Number, args: Array<Any?> ->
                if (numberEquals(methodId, 0)) {
                    // Each branch checks for an exact argument count before indexing args, and the
                    // error reports the count received. For example, two arguments for id 1 give
                    // "got 2 parameters".
                    if (args.size != 0) {
                        throw UTSError("createAiWorkerRuntime parameters length error, got " + args.size + " parameters")
                    }
                    return@registerUTSMethod createAiWorkerRuntime()
                } else if (numberEquals(methodId, 1)) {
                    if (args.size != 1) {
                        throw UTSError("startAiWorkerRequest parameters length error, got " + args.size + " parameters")
                    }
                    // args[0] must be a UTSJSONObject; any other type makes this cast throw before
                    // the request starts.
                    return@registerUTSMethod startAiWorkerRequest(createUTSAiWorkerStartOptions(args[0] as UTSJSONObject))
                } else if (numberEquals(methodId, 2)) {
                    if (args.size != 1) {
                        throw UTSError("startAiWorkerMarkdown parameters length error, got " + args.size + " parameters")
                    }
                    return@registerUTSMethod startAiWorkerMarkdown(createUTSAiWorkerMarkdownStartOptions(args[0] as UTSJSONObject))
                } else if (numberEquals(methodId, 3)) {
                    if (args.size != 3) {
                        throw UTSError("appendAiWorkerMarkdown parameters length error, got " + args.size + " parameters")
                    }
                    // The three arguments are positional: a Number followed by two Strings, and
                    // each is cast in that order.
                    return@registerUTSMethod appendAiWorkerMarkdown(args[0] as Number, args[1] as String, args[2] as String)
                } else if (numberEquals(methodId, 4)) {
                    if (args.size != 1) {
                        throw UTSError("completeAiWorkerMarkdown parameters length error, got " + args.size + " parameters")
                    }
                    return@registerUTSMethod completeAiWorkerMarkdown(args[0] as Number)
                } else if (numberEquals(methodId, 5)) {
                    if (args.size != 0) {
                        throw UTSError("readAiWorkerSnapshot parameters length error, got " + args.size + " parameters")
                    }
                    return@registerUTSMethod readAiWorkerSnapshot()
                } else if (numberEquals(methodId, 6)) {
                    if (args.size != 1) {
                        throw UTSError("cancelAiWorkerRequest parameters length error, got " + args.size + " parameters")
                    }
                    return@registerUTSMethod cancelAiWorkerRequest(args[0] as Number)
                } else if (numberEquals(methodId, 7)) {
                    if (args.size != 0) {
                        throw UTSError("destroyAiWorkerRuntime parameters length error, got " + args.size + " parameters")
                    }
                    return@registerUTSMethod destroyAiWorkerRuntime()
                }
                // Reached only when no branch matched, e.g. methodId 8, which is formatted in base
                // 10 for the message.
                throw UTSError("methodId " + methodId.toString(10) + " not found in module uni-ai-worker-runtime")
            }
            )
        }
    }
}
