// Stand-in for the app framework's runtime: its JSON object, handing on to Gson.
package io.dcloud.uts

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer
import com.google.gson.Strictness

object JSON {
  /**
   * Whole doubles of 1e15 and above keep Gson's own Double text, such as 1.0E15, where JavaScript
   * writes 1000000000000000.
   */
  @PublishedApi
  internal val gson: Gson = GsonBuilder()
    .setStrictness(Strictness.STRICT)
    .serializeNulls()
    .disableHtmlEscaping()
    // Whole numbers are written without ".0", as JavaScript does.
    .registerTypeAdapter(Double::class.javaObjectType, JsonSerializer<Double> { value, _, _ ->
      JsonPrimitive(if (value % 1.0 == 0.0 && Math.abs(value) < 1e15) value.toLong() else value)
    })
    .create()

  /** Objects become UTSJSONObject (arrays UTSArray); another type T is filled through Gson. */
  inline fun <reified T> parse(text: String): T? = parse(text, T::class.java) as T?

  fun parse(text: String, type: Class<*>): Any? =
    if (type == UTSJSONObject::class.java || type == Any::class.java) {
      toUts(gson.fromJson(text, JsonElement::class.java))
    } else {
      gson.fromJson(text, type)
    }

  fun stringify(value: Any?): String? = gson.toJson(value)

  private fun toUts(element: JsonElement?): Any? = when {
    element == null || element.isJsonNull -> null
    element.isJsonObject -> UTSJSONObject().apply { element.asJsonObject.entrySet().forEach { put(it.key, toUts(it.value)) } }
    element.isJsonArray -> UTSArray(element.asJsonArray.map { toUts(it) })
    element.asJsonPrimitive.isBoolean -> element.asBoolean
    element.asJsonPrimitive.isNumber -> element.asNumber.toString().let { it.toIntOrNull() ?: it.toLongOrNull() ?: it.toDouble() }
    else -> element.asString
  }
}
