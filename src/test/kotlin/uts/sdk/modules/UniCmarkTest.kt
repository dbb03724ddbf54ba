/*
 * Checks uni-cmark through the bridge: method 1 renders HTML, 2 gives the syntax tree as JSON, 3
 * answers true and 0 reports to a callback; bad calls throw UTSError.
 */
package uts.sdk.modules

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class UniCmarkTest {
  private val markdown = "# Title\n\n| a | b |\n|---|---|\n| 1 | 2 |\n\n```kotlin\nval x = 1\n```\n"

  @Test
  fun rendersHtmlAndAst() {
    registerModules()
    val html = invoke("uni-cmark", 1, markdown) as String
    assertTrue(html.startsWith("<h1>Title</h1>\n<table>\n<thead>\n<tr>\n<th>a</th>"))
    assertTrue(html.contains("<tbody>\n<tr>\n<td>1</td>"))
    // The fence's info string becomes the language class on the code tag.
    assertTrue(html.endsWith("<pre><code class=\"language-kotlin\">val x = 1\n</code></pre>\n"))

    val ast = JSON.parse<UTSJSONObject>(invoke("uni-cmark", 2, markdown) as String)!!
    assertEquals("document", ast["type"])
    val heading = (ast["children"] as List<*>)[0] as UTSJSONObject
    assertEquals(listOf("heading", 1), listOf(heading["type"], heading["level"]))
    assertEquals("Title", ((heading["children"] as List<*>)[0] as UTSJSONObject)["literal"])

    assertEquals(true, invoke("uni-cmark", 3))
    val callbackArgs = mutableListOf<Any?>()
    val callback: (Any?, Any?) -> Unit = { result, error -> callbackArgs.addAll(listOf(result, error)) }
    invoke("uni-cmark", 0, callback)
    // The callback gets Unit as result and null as error.
    assertEquals(listOf(Unit, null), callbackArgs)
  }

  @Test
  fun rejectsWrongCallsWithUTSError() {
    registerModules()
    // A missing argument and an unknown method id both throw.
    assertThrows(UTSError::class.java) { invoke("uni-cmark", 1) }
    assertThrows(UTSError::class.java) { invoke("uni-cmark", 9) }
  }
}
