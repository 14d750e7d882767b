package com.welrelix.shield.ui

import android.app.Activity
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo

/** The screens build their views in code: these find them by their text, as a user would. */
internal fun allViews(v: View): List<View> =
    if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { allViews(v.getChildAt(it)) } else listOf(v)

internal fun Activity.texts(): List<String> =
    allViews(window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

internal fun Activity.view(text: String): TextView =
    allViews(window.decorView).filterIsInstance<TextView>().firstOrNull { it.text.toString() == text }
        ?: throw AssertionError("no '$text' on ${javaClass.simpleName}: ${texts()}")

internal fun Activity.field(hint: String, index: Int = 0): EditText =
    allViews(window.decorView).filterIsInstance<EditText>().filter { it.hint?.toString() == hint }[index]

/** The switch of an ArgosUi.rowSwitch row, found by the row's title. */
internal fun Activity.switchFor(title: String): SwitchCompat =
    allViews(view(title).parent.parent as View).filterIsInstance<SwitchCompat>().single()

internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

internal fun Activity.click(text: String) {
    view(text).performClick()
    idle()
}

/** Class name of the next activity this one started, or null. */
internal fun Activity.startedClass(): String? = shadowOf(this).nextStartedActivity?.component?.className

/** The phone is on the Wi-Fi network [ssid] of access point [bssid]. */
internal fun connectWifi(bssid: String, ssid: String) {
    val info = ShadowWifiInfo.newInstance()
    shadowOf(info).setBSSID(bssid)
    shadowOf(info).setSSID("\"$ssid\"")
    val wifi = RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE) as WifiManager
    shadowOf(wifi).setConnectionInfo(info)
}
