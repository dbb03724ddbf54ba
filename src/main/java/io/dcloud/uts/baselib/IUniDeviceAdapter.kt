/*
 * Detects the phone maker and screen notches. Implementers supply the status bar height and the
 * overall notch check. The default methods match the build brand and probe vendor features,
 * classes or system properties. The vivo, Huawei and Xiaomi probes use reflection and return false
 * when any exception is thrown.
 */
package io.dcloud.uts.baselib

import android.app.Activity
import android.content.Context
import android.os.Build
import android.view.DisplayCutout

interface IUniDeviceAdapter {

  companion object {
    // 手机品牌
    const val OPPO = "OPPO"
    const val VIVO = "vivo"
    const val MOTO = "motorola"
    const val HTC = "htc"
    const val LEMOBILE = "LeMobile"
    const val LETV = "Letv"
    const val DUOWEI = "DOOV"
    const val MEIZU = "Meizu"
    const val HUAWEI = "Huawei"
    const val XIAOMI = "Xiaomi"
    const val ONEPLUS = "OnePlus"
    const val GOOGLE = "google"
    const val COOLPAD ="Coolpad"
    const val LENOVO = "Lenovo"
    const val SMARTISAN = "SMARTISAN"
    const val HONOR = "honor" // 荣耀
    const val SAMSUNG = "samsung" // 三星
    const val ZTE = "ZTE" // 中兴
    const val GIONEE = "GIONEE" // 金立
    const val SONY = "Sony" // 索尼
    const val YULONG = "YuLong" // 酷派
    const val QIHU360 = "360" // 360
    const val QiKU = "QiKU" // 奇酷

    /**
     * Flag passed to the vivo feature query in hasNotchInVivo.
     */
    const val NOTCH_IN_SCREEN_VOIO = 0x00000020 // 是否有刘海屏
  }

  fun isAppointPhone(brand: String): Boolean {
    // Brands are compared ignoring case. When BRAND is "google", MANUFACTURER is compared instead.
    // For example, BRAND "Google" with MANUFACTURER "Xiaomi" matches XIAOMI.
    return Build.BRAND.let {
      if (it.equals(GOOGLE, true)) {
        Build.MANUFACTURER
      } else it
    }.equals(brand, true)
  }

  fun getStatusHeight(context: Context): Int

  fun hasNotchInScreen(activity: Activity): Boolean

  fun hasNotchInOppo(context: Context): Boolean {
    // True only if the package manager reports the OPPO heteromorphism feature. No reflection is
    // used here.
    return context.packageManager
      .hasSystemFeature("com.oppo.feature.screen.heteromorphism")

  }

  fun hasNotchInVivo(context: Context): Boolean {
    try {
      val clazz = context.classLoader.loadClass("com.util.FtFeature")
      val m = clazz.getMethod(
        "isFeatureSupport",
        Int::class.java
      )
      // A null or non-Boolean result fails the cast, is caught and ends in false.
      return m.invoke(clazz, NOTCH_IN_SCREEN_VOIO) as Boolean
    } catch (e: Exception) {
      e.printStackTrace()
    }
    return false
  }

  fun hasNotchInHuawei(context: Context): Boolean {
    try {
      val clazz = context.classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil")
      // The as? cast makes a null or non-Boolean result give false without throwing.
      return clazz.getMethod("hasNotchInScreen").invoke(clazz) as? Boolean == true
    } catch (e: Exception) {
      e.printStackTrace()
    }
    return false
  }

  fun hasNotchInXiaomi(): Boolean {
    try {
      val systemProperties = Class.forName("android.os.SystemProperties")
      val getIntMethod = systemProperties.getDeclaredMethod(
        "getInt",
        String::class.java,
        Int::class.javaPrimitiveType
      )
      // Reads ro.miui.notch with default 0, and only the value 1 counts as a notch.
      val value = getIntMethod.invoke(null, "ro.miui.notch", 0)
      if (value is Int) {
        return value == 1
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
    return false
  }

  /**
   * On API 28 and above, returns the cutout from the decor view's root window insets, or null when
   * those insets are null. Below API 28 it always returns null.
   */
  fun isAndroidP(activity: Activity): DisplayCutout? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      activity.window.decorView.rootWindowInsets?.displayCutout
    } else {
      null
    }
  }
}
