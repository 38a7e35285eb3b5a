/*
 * Tests the screen's jobs through Screen. It covers what the first screen shows, the code field's
 * input rules, joining and leaving with the foreground service, the service's notification, the
 * saved-room chip's join, rename and delete, and keeping both mode choices across activities.
 * Other riders are bare RoomSessions on the same relay, and tearDown closes screens before riders
 * and the relay.
 */
package com.ixdaren.app

import android.app.Notification
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The screen's jobs, each as a rider does it on MainActivity. */
@RunWith(RobolectricTestRunner::class)
class ScreenJobsTest {
    private val relay = startRelay()
    private val others = ArrayList<RoomSession>()
    private val screens = ArrayList<Screen>()

    @After
    fun tearDown() {
        screens.forEach { it.close() }
        others.forEach { it.disconnect() }
        relay.stop(1000)
    }

    private fun screen() = Screen().also { screens += it }

    private fun rider(code: String) = RoomSession(relay.url, code) {}.also { others += it; it.connect() }

    @Test
    fun startShowsTheMainScreenDisconnected() {
        val screen = screen()
        for (text in listOf("IXDAREN", "bagli degil", "MONTE — muzik calar", "rastgele kod üret", "Eller serbest",
            "Bas-konus", "GIRIS YAP", "MIKROFON ACIK — dokun sustur", "Log")) assertTrue(text, screen.has(text))
        // The URL field starts with the build's default relay URL.
        assertEquals(BuildConfig.DEFAULT_RELAY_URL, screen.field("Koordinasyon URL'i"))
    }

    @Test
    fun codeFieldTakesSixDigitsOnlyAndRandomCodeFillsIt() {
        val screen = screen()
        val code = "Ixdaren kodu (6 hane)"
        // An input with a letter is rejected whole, leaving the field empty. Five digits are kept
        // but cannot join. A seven-digit input is rejected, so the field keeps 12345.
        screen.type(code, "12a4")
        assertEquals("", screen.field(code))
        screen.type(code, "12345")
        assertFalse(screen.enabled("GIRIS YAP"))
        screen.type(code, "1234567")
        assertEquals("12345", screen.field(code))
        screen.click("rastgele kod üret")
        assertTrue(screen.field(code).matches(Regex("\\d{6}")))
        assertTrue(screen.enabled("GIRIS YAP"))
    }

    @Test
    fun joiningAndLeavingARoom() {
        val other = rider("424242")
        var othersCount = -1
        other.onPeerCountChanged = { othersCount = it }
        val screen = screen()
        screen.join("424242", relay)
        // Joining starts the foreground service with the room code as EXTRA_ROOM.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(IxdarenForegroundService::class.java.name, started.component!!.className)
        assertEquals("424242", started.getStringExtra(IxdarenForegroundService.EXTRA_ROOM))
        assertTrue(screen.has("AYRIL"))
        // The other rider's HELLO comes within its 10 s period.
        screen.waitFor(15, "bagli - 2 kisi") { screen.has("bagli - 2 kisi") }
        assertTrue("chip", screen.has("424242"))
        // The other rider has counted the screen's rider.
        assertEquals(1, othersCount)

        screen.click("AYRIL")
        assertTrue(screen.has("bagli degil"))
        assertTrue(screen.has("GIRIS YAP"))
        // The other rider's count returns to 0 once the screen leaves.
        screen.waitFor(5, "BYE") { othersCount == 0 }
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).nextStoppedService)
    }

    @Test
    fun serviceNotificationCarriesTheRoomCodeAndOpensTheApp() {
        val intent = Intent(RuntimeEnvironment.getApplication(), IxdarenForegroundService::class.java)
            .putExtra(IxdarenForegroundService.EXTRA_ROOM, "135790")
        // The service is built and started directly, without MainActivity, to read its foreground
        // notification.
        val service = Robolectric.buildService(IxdarenForegroundService::class.java, intent).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("Ixdaren — oda 135790", notification.extras.getString(Notification.EXTRA_TITLE))
        // The notification is ongoing, and tapping it opens MainActivity.
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
    }

    @Test
    fun savedRoomChipJoinsRenamesAndDeletes() {
        val screen = screen()
        screen.activity.savedRooms.remember("111111")
        screen.activity.refreshSaved()
        // "ad" opens the label dialog titled Oda adi, and Kaydet saves the label and closes it.
        screen.click("ad")
        assertTrue(screen.has("Oda adi"))
        screen.type("Etiket", "Ekip")
        screen.click("Kaydet")
        assertFalse(screen.has("Oda adi"))
        assertTrue(screen.has("Ekip"))
        assertEquals("Ekip", screen.activity.savedRooms["111111"]!!.label)

        // With the URL set, tapping the chip joins its room and fills the code field. Alone in the
        // room, the rider sees a count of 1.
        screen.type("Koordinasyon URL'i", relay.url)
        screen.click("Ekip")
        screen.waitFor(5, "bagli") { screen.has("bagli - 1 kisi") }
        assertEquals("111111", screen.field("Ixdaren kodu (6 hane)"))
        screen.click("AYRIL")

        screen.click("ad")
        // Sil in the same dialog removes the room from the store and the chips.
        screen.click("Sil")
        assertFalse(screen.has("Ekip"))
        assertNull(screen.activity.savedRooms["111111"])
    }

    @Test
    fun micModeAndPowerModeSurviveANewActivity() {
        val first = screen()
        first.click("Bas-konus")
        first.click("MONTE — muzik calar")
        assertTrue(first.has("CEPTE — muzik susar"))
        // Destroyed by hand to force a new activity; tearDown's close skips it because it is
        // already destroyed.
        first.controller.pause().stop().destroy()

        val second = screen()
        // The new activity reads both modes back: POCKET and push-to-talk.
        assertTrue(second.has("CEPTE — muzik susar"))
        assertTrue(second.has("BAS\nKONUS"))
    }
}
