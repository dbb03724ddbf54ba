// Stand-in for the maker's native cmark-gfm wrapper: a plain class that hands the work on to
// commonmark-java with its GFM extensions.
package com.dcloud.cmark

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.commonmark.ext.autolink.AutolinkExtension
import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension
import org.commonmark.ext.gfm.tables.TablesExtension
import org.commonmark.ext.task.list.items.TaskListItemsExtension
import org.commonmark.node.Code
import org.commonmark.node.FencedCodeBlock
import org.commonmark.node.Heading
import org.commonmark.node.HtmlBlock
import org.commonmark.node.HtmlInline
import org.commonmark.node.Image
import org.commonmark.node.IndentedCodeBlock
import org.commonmark.node.Link
import org.commonmark.node.Node
import org.commonmark.node.Text
import org.commonmark.parser.Parser
import org.commonmark.renderer.html.HtmlRenderer

/**
 * Parses Markdown with commonmark-java and its tables, strikethrough, autolink and task-list
 * extensions, then renders HTML or turns the node tree into JSON, with snake_case types such as
 * fenced_code_block, node fields and children only when present; isMd2htmlAvailable reports
 * whether the HTML renderer was built.
 */
class MainActivity {
  private val extensions = listOf(
    TablesExtension.create(),
    StrikethroughExtension.create(),
    AutolinkExtension.create(),
    TaskListItemsExtension.create(),
  )
  private val parser = Parser.builder().extensions(extensions).build()
  private val renderer: HtmlRenderer? = runCatching { HtmlRenderer.builder().extensions(extensions).build() }.getOrNull()

  fun md2html(markdown: String): String = renderer!!.render(parser.parse(markdown))

  fun md2json(markdown: String): String = toJson(parser.parse(markdown)).toString()

  fun isMd2htmlAvailable(): Boolean = renderer != null

  private fun toJson(node: Node): JsonObject = JsonObject().apply {
    addProperty("type", node.javaClass.simpleName.replace(Regex("(?<=[a-z])(?=[A-Z])"), "_").lowercase())
    when (node) {
      is Text -> addProperty("literal", node.literal)
      is Code -> addProperty("literal", node.literal)
      is HtmlInline -> addProperty("literal", node.literal)
      is HtmlBlock -> addProperty("literal", node.literal)
      is IndentedCodeBlock -> addProperty("literal", node.literal)
      is FencedCodeBlock -> {
        addProperty("info", node.info)
        addProperty("literal", node.literal)
      }
      is Heading -> addProperty("level", node.level)
      is Link -> {
        addProperty("destination", node.destination)
        addProperty("title", node.title)
      }
      is Image -> {
        addProperty("destination", node.destination)
        addProperty("title", node.title)
      }
    }
    val children = JsonArray()
    var child = node.firstChild
    while (child != null) {
      children.add(toJson(child))
      child = child.next
    }
    if (children.size() > 0) add("children", children)
  }
}
