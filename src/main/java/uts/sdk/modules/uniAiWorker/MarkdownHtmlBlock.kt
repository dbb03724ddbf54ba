/*
 * Holds one rendered markdown block as a UTSObject: its kind, key, HTML and plain text, code
 * language, completion flag (false by default), table column widths and per-row text widths, each
 * marked @JsonNotNull.
 */
package uts.sdk.modules.uniAiWorker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSObject

@Suppress("invisible_member", "invisible_reference")
open class MarkdownHtmlBlock(

    @JsonNotNull
    var kind: String,

    @JsonNotNull
    var key: String,

    @JsonNotNull
    var html: String,

    @JsonNotNull
    var text: String,

    @JsonNotNull
    var language: String,

    @JsonNotNull
    var isComplete: Boolean = false,

    @JsonNotNull
    var columnWidths: UTSArray<Number>,

    @JsonNotNull
    var rowTextWidths: UTSArray<UTSArray<Number>>,

) : UTSObject() {
}
