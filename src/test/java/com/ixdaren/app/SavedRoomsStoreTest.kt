/*
 * Tests SavedRoomsStore against real SharedPreferences under Robolectric. It covers recency order,
 * the twelve-entry limit, rejection of codes that are not six digits, label trimming, and loading
 * unreadable saved data. A second store built on the same context shows what was persisted.
 */
package com.ixdaren.app

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SavedRoomsStoreTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Spaces calls at least 2 ms apart, so each remembered code is newer than the one before.
     */
    private fun SavedRoomsStore.rememberAll(vararg codes: String) = codes.forEach { Thread.sleep(2); remember(it) }

    @Test
    fun keepsTheTwelveMostRecentFirstAndIgnoresInvalidCodes() {
        val store = SavedRoomsStore(context)
        // 111111, remembered twice, appears once and first; 12345 and abcdef are rejected.
        store.rememberAll("111111", "222222", "111111", "12345", "abcdef")
        assertEquals(listOf("111111", "222222"), store.rooms.map { it.code })
        store.rememberAll(*Array(12) { "3000%02d".format(it) })
        assertEquals(12, store.rooms.size)
        assertEquals("300011", store.rooms.first().code)
        // A fresh store holds 300000 through 300011, so the two older codes were pushed out.
        assertEquals(listOf("300000", "300011"), SavedRoomsStore(context).rooms.map { it.code }.sorted().let { listOf(it.first(), it.last()) })
    }

    @Test
    fun aBlankLabelShowsTheCode() {
        val store = SavedRoomsStore(context)
        store.remember("654321")
        store.rename("654321", "  Ekip ")
        assertEquals("Ekip", SavedRoomsStore(context).rooms.single().display)
        store.rename("654321", "   ")
        assertNull(store.rooms.single().label)
        assertEquals("654321", SavedRoomsStore(context).rooms.single().display)
    }

    @Test
    fun corruptHistoryLoadsEmpty() {
        // Truncated JSON under the store's key must load as an empty list.
        context.getSharedPreferences("ixdaren.saved_rooms", Context.MODE_PRIVATE).edit().putString("rooms.v1", "[{\"label\":1").commit()
        assertEquals(emptyList<SavedRoom>(), SavedRoomsStore(context).rooms)
    }
}
