/*
 * Calls the uni-ai-worker Markdown helpers by method id on HTML from uni-cmark, and checks fence
 * closing, block splitting, width and height numbers, and table styling.
 */
package uts.sdk.modules

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import uts.sdk.modules.uniAiWorker.MarkdownHtmlBlock

class UniAiWorkerMarkdownTest {
  private val worker = "uni-ai-worker"

  @Before
  fun register() = registerModules()

  private fun html(markdown: String) = invoke("uni-cmark", 1, markdown) as String

  private fun numbers(vararg values: Int) = UTSArray<Number>(values.toList())

  @Test
  fun preprocessorClosesOpenFenceWhileStreaming() {
    val preprocessor = construct(worker, 11)
    assertEquals("```js\nlet a\n```\n", invoke(worker, 12, preprocessor, "```js\nlet a", false))
    assertNull(invoke(worker, 12, preprocessor, "```js\nlet a", false))
    assertEquals("```js\nlet a", invoke(worker, 12, preprocessor, "```js\nlet a", true))
    assertEquals("~~~\n```\n~~~", invoke(worker, 12, preprocessor, "~~~\n```\n~~~", false))
  }

  @Test
  fun splitsHtmlIntoMeasuredBlocks() {
    val source = html("Intro\n\n| 名 | Value |\n|---|---|\n| 苹果 | a & b |\n\n```js\nx < 1\n```\n")
    @Suppress("UNCHECKED_CAST")
    val blocks = invoke(worker, 15, source, false) as UTSArray<MarkdownHtmlBlock>
    assertEquals(listOf("html-0", "table-1", "code-2"), blocks.map { it.key })
    assertEquals(listOf(true, true, false), blocks.map { it.isComplete })
    assertEquals(listOf("Intro\n", "名\tValue\n苹果\ta & b", "x < 1\n"), blocks.map { it.text })
    assertEquals("js", blocks[2].language)

    val table = blocks[1]
    // 名 is one wide character, 14; "Value" and the decoded "a & b" are 5 characters of 8, 40 each;
    // 苹果 is 28.
    assertEquals(listOf(listOf(14, 40), listOf(28, 40)), table.rowTextWidths)
    // 14 + 24 = 38 is raised to 60; 40 + 24 = 64.
    assertEquals(listOf(60, 64), table.columnWidths)
    assertTrue(table.html.startsWith("<table style=\"width:124px\">\n<thead>\n<tr>\n<th style=\"width:60px\">名</th>"))
    assertEquals(124, invoke(worker, 17, table.columnWidths))
    // Each row wraps to one line, 16 + 22 = 38, and two rows give 76.
    assertEquals(76, invoke(worker, 18, table.rowTextWidths, table.columnWidths))

    // 300 + 24 is capped at 100; 10 + 24 is raised to 60.
    val narrow = invoke(worker, 16, numbers(300, 10), 100)
    assertEquals(listOf(100, 60), narrow)
    // 300 over 100 - 24 = 76 rounds up to 4 lines, 16 + 88 = 104.
    assertEquals(104, invoke(worker, 18, UTSArray(listOf(numbers(300, 10))), narrow))
  }

  @Test
  fun themesAndPreparesTables() {
    assertEquals("#2c2c2e", (invoke(worker, 13, "dark") as UTSJSONObject)["headerBackground"])
    val table = html("| a |\n|---|\n| 1 |\n")
    val themed = invoke(worker, 20, invoke(worker, 21, table), "dark") as String
    // The width style is written first, so the theme's border is merged after it.
    assertTrue(themed.contains("<td style=\"width:60px;border:1px solid #3a3a3c\">1</td>"))
    assertTrue(themed.contains("<th style=\"width:60px;border:1px solid #3a3a3c;background-color:#2c2c2e\">"))

    // Not done, and the table ends the html, so it is left unstyled.
    assertEquals(table, invoke(worker, 14, table, false))
    assertTrue((invoke(worker, 14, table) as String).startsWith("<table style=\"width:60px\">"))
  }
}
