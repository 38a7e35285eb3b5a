/*
 * Reads each setting fresh from a private preferences file on every get. A missing or unknown enum
 * name fails valueOf and falls back to HANDS_FREE or MOUNTED, and adaptive defaults to true.
 * Setters write asynchronously through apply.
 */
package com.ixdaren.app

import android.content.Context
import android.content.SharedPreferences
import com.ixdaren.protocol.MicMode
import com.ixdaren.protocol.PowerMode

/** Kullanıcı ayarlarını SharedPreferences'ta tutar. */
class Prefs(context: Context) {
    private val p: SharedPreferences = context.getSharedPreferences("ixdaren.prefs", Context.MODE_PRIVATE)

    var micMode: MicMode
        get() = runCatching { MicMode.valueOf(p.getString("micMode", "")!!) }.getOrElse { MicMode.HANDS_FREE }
        set(v) { p.edit().putString("micMode", v.name).apply() }

    var powerMode: PowerMode
        get() = runCatching { PowerMode.valueOf(p.getString("powerMode", "")!!) }.getOrElse { PowerMode.MOUNTED }
        set(v) { p.edit().putString("powerMode", v.name).apply() }

    var adaptive: Boolean
        get() = p.getBoolean("adaptive", true)
        set(v) { p.edit().putBoolean("adaptive", v).apply() }
}
