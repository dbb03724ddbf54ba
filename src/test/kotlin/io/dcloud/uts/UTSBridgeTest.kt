/*
 * Checks that registered modules answer bridge calls, that unknown modules throw UTSError, and
 * that instance ids resolve until released.
 */
package io.dcloud.uts

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class UTSBridgeTest {
  @Test
  fun invokesModulesAndReleasesInstances() {
    UTSBridge.registerUTSMethod("test-module") { methodId, args -> "$methodId:${args.size}" }
    assertEquals("2:1", UTSBridge.invokeUTSMethod("test-module", 2, arrayOf("x")))
    assertThrows(UTSError::class.java) { UTSBridge.invokeUTSMethod("missing-module", 0, arrayOf()) }

    val instance = Any()
    val id = UTSBridge.registerJavaScriptClassInstance(instance)
    assertSame(instance, UTSBridge.getJavaScriptClassInstance(id))
    // Method 1 of "_uts_bridge" releases the id; null registers as 0.
    UTSBridge.invokeUTSMethod("_uts_bridge", 1, arrayOf(id))
    assertNull(UTSBridge.getJavaScriptClassInstance(id))
    assertEquals(0, UTSBridge.registerJavaScriptClassInstance(null))
  }
}
