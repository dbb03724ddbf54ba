/*
 * Runs the default members of IUniDeviceAdapter under Robolectric, changing the shadowed build
 * fields, package features and system properties that they read.
 */
package io.dcloud.uts.baselib

import android.app.Activity
import android.content.Context
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSystemProperties

@RunWith(RobolectricTestRunner::class)
class IUniDeviceAdapterTest {
  // The framework hands real adapters in; this one only fills the abstract members.
  private val adapter = object : IUniDeviceAdapter {
    override fun getStatusHeight(context: Context) = 0

    override fun hasNotchInScreen(activity: Activity) = false
  }

  @Test
  fun matchesBrandOrGoogleManufacturer() {
    ShadowBuild.setBrand("OPPO")
    // The brand matches regardless of case.
    assertTrue(adapter.isAppointPhone("oppo"))
    assertFalse(adapter.isAppointPhone(IUniDeviceAdapter.VIVO))
    // With brand "google" the manufacturer is compared instead, so XIAOMI matches and GOOGLE no
    // longer does.
    ShadowBuild.setBrand("google")
    ShadowBuild.setManufacturer("Xiaomi")
    assertTrue(adapter.isAppointPhone(IUniDeviceAdapter.XIAOMI))
    assertFalse(adapter.isAppointPhone(IUniDeviceAdapter.GOOGLE))
  }

  @Test
  fun readsNotchPerVendor() {
    val context = RuntimeEnvironment.getApplication()
    assertFalse(adapter.hasNotchInOppo(context))
    // hasNotchInOppo follows this package-manager feature flag.
    shadowOf(context.packageManager).setSystemFeature("com.oppo.feature.screen.heteromorphism", true)
    assertTrue(adapter.hasNotchInOppo(context))
    assertFalse(adapter.hasNotchInVivo(context))
    assertFalse(adapter.hasNotchInHuawei(context))
    assertFalse(adapter.hasNotchInXiaomi())
    // hasNotchInXiaomi turns true once this system property reads "1".
    ShadowSystemProperties.override("ro.miui.notch", "1")
    assertTrue(adapter.hasNotchInXiaomi())
  }

  @Test
  fun stockActivityHasNoDisplayCutout() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    // isAndroidP gives null for a stock activity built here.
    assertNull(adapter.isAndroidP(activity))
  }
}
