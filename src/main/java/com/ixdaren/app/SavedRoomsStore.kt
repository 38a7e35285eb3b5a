package com.ixdaren.app

import android.content.Context
import android.content.SharedPreferences
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

/**
 * Device-local history of room numbers, stored as a small JSON array in
 * SharedPreferences. Capped and most-recent-first. Pure data layer; no Android UI.
 */
class SavedRoomsStore(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private var cache: List<SavedRoom> = load()

    val rooms: List<SavedRoom> get() = cache

    private fun load(): List<SavedRoom> {
        val raw = prefs.getString(KEY, null) ?: return emptyList()
        // Corrupt JSON or an entry without "code" empties the whole history instead of throwing.
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // Entries without lastUsedAt load as 0 and sort last.
                SavedRoom(
                    code = o.getString("code"),
                    label = o.optString("label").takeIf { !o.isNull("label") && it.isNotBlank() },
                    lastUsedAt = o.optLong("lastUsedAt", 0L),
                )
            }.sortedByDescending { it.lastUsedAt }
        }.getOrElse { emptyList() }
    }

    private fun persist(list: List<SavedRoom>) {
        val arr = JSONArray()
        list.forEach { r ->
            arr.put(JSONObject().apply {
                put("code", r.code)
                // Stored as JSON null; load checks isNull so it never reads back as the text
                // "null".
                put("label", r.label ?: JSONObject.NULL)
                put("lastUsedAt", r.lastUsedAt)
            })
        }
        prefs.edit().putString(KEY, arr.toString()).apply()
        // apply() writes asynchronously, so the cache serves reads immediately.
        cache = list
    }

    /** Record (or refresh the last-used time of) a code. */
    fun remember(code: String) {
        // Codes that are not exactly six digits are silently ignored.
        if (!isValid(code)) return
        val now = System.currentTimeMillis()
        val existing = cache.find { it.code == code }
        val updated = if (existing != null) {
            cache.map { if (it.code == code) it.copy(lastUsedAt = now) else it }
        } else {
            cache + SavedRoom(code, null, now)
        }
        // With MAX_ROOMS at 12, a 13th new code evicts the least recently used one.
        persist(updated.sortedByDescending { it.lastUsedAt }.take(MAX_ROOMS))
    }

    /** Rename a saved room. Blank → clear the nickname (shows the code). */
    fun rename(code: String, label: String?) {
        val clean = label?.trim()?.takeIf { it.isNotBlank() }
        // Keeps lastUsedAt, so ordering is unchanged; an unknown code changes nothing.
        persist(cache.map { if (it.code == code) it.copy(label = clean) else it })
    }

    operator fun get(code: String): SavedRoom? = cache.find { it.code == code }

    /** Store [room] under [code]: replaces that entry, or adds it back in most-recent-first order. */
    operator fun set(code: String, room: SavedRoom) =
        persist((cache.filterNot { it.code == code } + room).sortedByDescending { it.lastUsedAt }.take(MAX_ROOMS))

    fun remove(code: String) = persist(cache.filterNot { it.code == code })
    fun removeAll() = persist(emptyList())

    companion object {
        private const val PREFS = "ixdaren.saved_rooms"
        private const val KEY = "rooms.v1"
        const val MAX_ROOMS = 12

        fun isValid(code: String): Boolean = code.length == 6 && code.all { it.isDigit() }

        /** A random 6-digit room number. */
        fun randomCode(): String = "%06d".format(SecureRandom().nextInt(1_000_000))
    }
}
