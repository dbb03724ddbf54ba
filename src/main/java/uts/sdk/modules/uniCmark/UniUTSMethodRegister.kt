/*
 * Registers the "uni-cmark" bridge handler, which maps methodId 0 to 3 onto initMd2html, md2html,
 * md2json and isMd2htmlAvailable. Id 0 is asynchronous: it returns null at once and reports the
 * promise outcome through the callback passed as its only argument. The other ids return their
 * results directly. Any id outside 0 to 3 throws a UTSError.
 */
package uts.sdk.modules.uniCmark

import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString
import io.dcloud.uts.UTSBridge
import io.dcloud.uts.UTSError

class UniUTSMethodRegister {
    companion object {
        fun registerUTSMethod(){
            UTSBridge.registerUTSMethod("uni-cmark", { methodId: Number, args: Array<Any?> ->
                if (numberEquals(methodId, 0)) { // initMd2html(callback)
                    if (args.size != 1) {
                        throw UTSError("initMd2html parameters length error, got " + (args.size - 1) + " parameters")
                    }
                    // The callback is called with two arguments: (value, null) when the promise
                    // resolves and (null, error) when it rejects. Each outcome therefore calls it
                    // once.
                    initMd2html()
                        .then({
                            (args[0] as Function2<Any?,Any?,Unit>).invoke(it, null)
                        })
                        .catch({
                            (args[0] as Function2<Any?,Any?,Unit>).invoke(null, it)
                        })
                    // Returns null synchronously because the outcome is delivered only through the
                    // callback.
                    return@registerUTSMethod null
                } else if (numberEquals(methodId, 1)) { // md2html(markdown)
                    if (args.size != 1) {
                        throw UTSError("md2html parameters length error, got " + args.size + " parameters")
                    }
                    // The argument must be a String; the HTML comes from the shared instance's
                    // md2html.
                    return@registerUTSMethod md2html(args[0] as String)
                } else if (numberEquals(methodId, 2)) { // md2json(markdown)
                    if (args.size != 1) {
                        throw UTSError("md2json parameters length error, got " + args.size + " parameters")
                    }
                    // Same contract as md2html, but the result is the shared instance's md2json
                    // output string.
                    return@registerUTSMethod md2json(args[0] as String)
                } else if (numberEquals(methodId, 3)) { // isMd2htmlAvailable()
                    if (args.size != 0) {
                        throw UTSError("isMd2htmlAvailable parameters length error, got " + args.size + " parameters")
                    }
                    return@registerUTSMethod isMd2htmlAvailable()
                }
                // Reached for any unmatched id, such as 4, which is formatted in base 10.
                throw UTSError("methodId " + methodId.toString(10) + " not found in module uni-cmark")
            })
        }
    }
}
