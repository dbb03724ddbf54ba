// Stand-in for the app framework's runtime (its io.dcloud.uts types): only the members that the
// plug-ins call.
package io.dcloud.uts

open class UTSError(message: String) : Exception(message)

open class UTSObject

annotation class JsonNotNull

open class UTSArray<E>(elements: Collection<E> = emptyList()) : ArrayList<E>(elements)

/** A JSON object of the page side; keys keep their order. */
open class UTSJSONObject : LinkedHashMap<String, Any?>() {
  fun getJSON(key: String): UTSJSONObject? = get(key) as? UTSJSONObject

  fun getString(key: String, defaultValue: String): String = get(key) as? String ?: defaultValue
}

fun _uO(vararg pairs: Pair<String, Any?>): UTSJSONObject = UTSJSONObject().apply { putAll(pairs) }

/** The bytes of a binary buffer. */
class ArrayBuffer(val bytes: ByteArray)

/** A page callback; fnJS caches the Kotlin function that wraps it. */
open class UTSCallback(private val body: (Array<out Any?>) -> Any?) {
  var fnJS: Any? = null

  fun invoke(vararg args: Any?): Any? = body(args)
}

/** A settled promise: callbacks run at once, and a throw inside then reaches catch. */
class UTSPromise<T> private constructor(private val value: Any?, private val rejected: Boolean) {
  @Suppress("UNCHECKED_CAST")
  fun <R> then(onFulfilled: (T) -> R): UTSPromise<R> =
    if (rejected) UTSPromise(value, true) else settle { onFulfilled(value as T) }

  fun catch(onRejected: (Any?) -> Any?): UTSPromise<Any?> =
    if (rejected) settle { onRejected(value) } else UTSPromise(value, false)

  companion object {
    fun resolve(): UTSPromise<Unit> = UTSPromise(Unit, false)

    private fun <R> settle(block: () -> R): UTSPromise<R> =
      try { UTSPromise(block(), false) } catch (e: Throwable) { UTSPromise(e, true) }
  }
}

object Date {
  fun now(): Number = System.currentTimeMillis()
}

private fun Number.isWhole() = this is Int || this is Long || this is Short || this is Byte

private fun whole(value: Long): Number = if (value in Int.MIN_VALUE..Int.MAX_VALUE) value.toInt() else value

operator fun Number.plus(other: Number): Number =
  if (isWhole() && other.isWhole()) whole(toLong() + other.toLong()) else toDouble() + other.toDouble()

operator fun Number.minus(other: Number): Number =
  if (isWhole() && other.isWhole()) whole(toLong() - other.toLong()) else toDouble() - other.toDouble()

operator fun Number.compareTo(other: Number): Int =
  if (isWhole() && other.isWhole()) toLong().compareTo(other.toLong()) else toDouble().compareTo(other.toDouble())

/**
 * The radix is used only for Int, Long, Short and Byte; any Double, even 2.0, comes back in base
 * 10, while JavaScript's (0.5).toString(2) gives "0.1".
 */
fun Number.toString(radix: Int): String = if (isWhole()) java.lang.Long.toString(toLong(), radix) else toString()

/** Numbers compare by value whatever their Kotlin type; anything else by equals. */
fun numberEquals(a: Any?, b: Any?): Boolean =
  if (a is Number && b is Number) a.compareTo(b) == 0 else a == b

fun Number.numberEquals(other: Any?): Boolean = io.dcloud.uts.numberEquals(this, other)
