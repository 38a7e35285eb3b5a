/*
 * Builds the Compose screen for joining a voice room with a six-digit code, and routes its taps to
 * MainActivity. IxdarenScreen remembers three MutableStates: the typed code, the relay URL and the
 * room being renamed. It hands them to a content object that reads the activity's observable
 * fields (connectionState, inRoom, connected, muted, micMode, talking, gateOpen) and calls its
 * methods to join, leave, mute, switch modes and talk. The rename dialog is driven only by
 * renameTargetState: a non-null value shows it, and saving, deleting or dismissing set it back to
 * null. MicPointerInput turns each press on the round pad into onPttPressed and onPttReleased
 * calls, bracketed by the talking flag.
 */
package com.ixdaren.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdaren.protocol.MicMode
import com.ixdaren.protocol.PowerMode

/**
 * The main screen: keeps the code, relay URL and rename-target states and shows the content class,
 * called through its own type (a call through the function type finds no bridge at run time).
 */
@Composable
fun IxdarenScreen(activity: MainActivity) {
    // The code starts empty and the URL starts as the build's default. remember (not
    // rememberSaveable) keeps the values across recompositions, but they reset if the composition
    // is recreated.
    val codeState = remember { mutableStateOf("") }
    val relayUrlState = remember { mutableStateOf(BuildConfig.DEFAULT_RELAY_URL) }
    // Null means no rename dialog is open.
    val renameTargetState = remember { mutableStateOf<SavedRoom?>(null) }
    MaterialTheme(colorScheme = darkColorScheme()) {
        Surface(modifier = Modifier.fillMaxSize()) {
            // A new content object is built on every recomposition and invoked at once by the
            // trailing (). It holds no state of its own; everything lives in the remembered
            // MutableStates, so nothing is lost.
            MainActivityIxdarenScreenContent(activity, codeState, relayUrlState, renameTargetState)()
        }
    }
}

/**
 * IxdarenScreen's root content lambda, lifted into its own class:
 * the connection panel plus the rename dialog for saved rooms.
 */
private class MainActivityIxdarenScreenContent(
    private val activity: MainActivity,
    private val codeState: MutableState<String>,
    private val relayUrlState: MutableState<String>,
    private val renameTargetState: MutableState<SavedRoom?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Padding comes after verticalScroll, so the 20dp inset scrolls with the content rather
        // than framing the viewport.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Cap width: on a phone this is a no-op; on tablet/desktop
            // it centers a readable column instead of a full-width one.
            Column(
                modifier = Modifier.widthIn(max = 560.dp).fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("IXDAREN", fontSize = 28.sp, fontWeight = FontWeight.Bold)
                Text(BuildInfo.LABEL, fontSize = 10.sp, color = Color(0xFF607D8B))

                // The count adds one for the local user. For example, peerCount 2 shows "bagli - 3
                // kisi".
                val statusText = when (activity.connectionState) {
                    ConnectionState.CONNECTED -> "bagli - ${activity.peerCount + 1} kisi"
                    ConnectionState.CONNECTING -> "baglaniyor..."
                    ConnectionState.DISCONNECTED -> "bagli degil"
                }
                val statusColor = when (activity.connectionState) {
                    ConnectionState.CONNECTED -> Color(0xFF4CAF50)
                    ConnectionState.CONNECTING -> Color(0xFFFFA726)
                    ConnectionState.DISCONNECTED -> Color(0xFFB0BEC5)
                }
                Text(statusText, color = statusColor, fontSize = 15.sp)

                Spacer(Modifier.height(8.dp))

                // Power mode toggle; tapping switches between pocket and mounted mode.
                val togglePower: () -> Unit = remember(activity) { { activity.togglePowerMode() } }
                // The background and the label below both branch on the same POCKET check. Any
                // mode other than POCKET gets the green color and the second label.
                Box(
                    modifier = Modifier
                        .fillMaxWidth().heightIn(min = 52.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (activity.powerMode == PowerMode.POCKET) Color(0xFF593D99) else Color(0xFF1A664D))
                        .clickable(onClick = togglePower)
                        .padding(12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    val modeLabel = if (activity.powerMode == PowerMode.POCKET) "CEPTE — muzik susar" else "MONTE — muzik calar"
                    Text(modeLabel, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }

                Text(
                    text = "Dokununca mod degisir. Android'de iki modda da arka planda ses gelir.",
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                    color = Color(0xFF78909C),
                    fontSize = 11.sp,
                )

                Spacer(Modifier.height(16.dp))

                // An edit is accepted whole or rejected whole. "123" is stored, while "12a" or
                // "1234567" leave the previous value in place. An empty string passes because
                // all() is true on no characters, so clearing the field works. The lambda is
                // remembered without keys; that is safe because codeState is the same remembered
                // instance on every recomposition.
                val onCodeChange: (String) -> Unit = remember { { s: String ->
                    if (s.length <= 6 && s.all(Char::isDigit)) codeState.value = s
                } }
                // The field is disabled while in a room, so the code cannot change mid-session.
                // NumberPassword asks for a digit keyboard with masked input.
                OutlinedTextField(
                    value = codeState.value,
                    onValueChange = onCodeChange,
                    label = { Text("Ixdaren kodu (6 hane)") },
                    singleLine = true,
                    enabled = !activity.inRoom,
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                )

                // Saved rooms: tap to fill and join, clear to forget, edit to rename.
                if (activity.savedList.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    val chipScroll = rememberScrollState()
                    Row(
                        modifier = Modifier.fillMaxWidth().horizontalScroll(chipScroll),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // enabled is the same for every chip; it is computed inside the loop only
                        // for readability.
                        for (r in activity.savedList) {
                            val enabled = !activity.inRoom
                            // The keys rebuild the callback when the room entry or activity
                            // changes. joinSavedRoom does not check the code length; it joins
                            // straight away with the trimmed URL.
                            val onTap: () -> Unit = remember(r, activity) { { joinSavedRoom(r, activity, codeState, relayUrlState) } }
                            // Removes the entry keyed by the room's code, then calls refreshSaved.
                            // The dialog's save and delete buttons follow the same
                            // mutate-then-refresh order.
                            val onClear: () -> Unit = remember(activity, r) { {
                                activity.savedRooms.remove(r.code); activity.refreshSaved()
                            } }
                            // This only records the target; the dialog itself is composed at the
                            // end of invoke.
                            val onEdit: () -> Unit = remember(r) { { renameSavedRoom(r, renameTargetState) } }
                            activity.RoomChip(r, enabled, onTap, onClear, onEdit)
                        }
                    }
                }

                Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Overwrites whatever was typed. It is disabled while in a room, matching the
                    // code field.
                    OutlinedButton(
                        onClick = { codeState.value = SavedRoomsStore.randomCode() },
                        enabled = !activity.inRoom,
                    ) { Text("rastgele kod üret") }
                }

                Spacer(Modifier.height(6.dp))
                Text(
                    text = "Bir kod belirle ve arkadaslarinla paylas; ayni kodu girenler ayni odada olur.",
                    modifier = Modifier.fillMaxWidth(),
                    color = Color(0xFF90A4AE),
                    fontSize = 12.sp,
                )

                Spacer(Modifier.height(12.dp))
                Text("Mikrofon", modifier = Modifier.fillMaxWidth(), color = Color(0xFF90A4AE), fontSize = 12.sp)
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each chip both sets the live mode and persists it through prefs. Selection
                    // is derived from micMode, so exactly one chip shows as selected. Both chips
                    // are locked while in a room.
                    activity.ModeChip(this, "Eller serbest", activity.micMode == MicMode.HANDS_FREE, !activity.inRoom) {
                        activity.micMode = MicMode.HANDS_FREE; activity.prefs.micMode = activity.micMode }
                    activity.ModeChip(this, "Bas-konus", activity.micMode == MicMode.PUSH_TO_TALK, !activity.inRoom) {
                        activity.micMode = MicMode.PUSH_TO_TALK; activity.prefs.micMode = activity.micMode }
                }

                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = relayUrlState.value,
                    onValueChange = { relayUrlState.value = it },
                    label = { Text("Koordinasyon URL'i") },
                    singleLine = true,
                    enabled = !activity.inRoom,
                    modifier = Modifier.fillMaxWidth(),
                )

                // Leaving is always allowed while in a room. Only the URL is trimmed, because the
                // digit filter already keeps spaces out of the code.
                Spacer(Modifier.height(12.dp))
                // Join / leave button; joining needs a full 6-digit code.
                Button(
                    onClick = {
                        if (activity.inRoom) activity.leaveRoom()
                        else activity.joinRoom(codeState.value, relayUrlState.value.trim())
                    },
                    enabled = activity.inRoom || codeState.value.length == 6,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                ) {
                    val label = if (activity.inRoom) "AYRIL" else "GIRIS YAP"
                    Text(label, fontWeight = FontWeight.Bold)
                }

                // Explicit mute toggle, placed above the PTT. The label flips
                // with the state so the user always knows what tapping will do.
                Spacer(Modifier.height(16.dp))
                // Red shows whenever muted is true, even outside a room. Clicks are accepted only
                // while inRoom, and the text turns grey otherwise.
                Box(
                    modifier = Modifier
                        .fillMaxWidth().heightIn(min = 64.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(
                            when {
                                activity.muted -> Color(0xFFB71C1C)
                                else -> Color(0xFF2C3A45)
                            }
                        )
                        .clickable(enabled = activity.inRoom) { activity.toggleMute() }
                        .padding(14.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = if (activity.muted) "MIKROFON KAPALI — dokun ac" else "MIKROFON ACIK — dokun sustur",
                        color = if (activity.inRoom) Color.White else Color(0xFF78909C),
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }

                // PTT only meaningful while joined + connected.
                Spacer(Modifier.height(16.dp))
                // pointerInput compares these keys element by element. When inRoom, connected or
                // micMode changes, the gesture coroutine is cancelled and restarted, and the
                // finally block in MicPointerInput releases any press still held. muted is not a
                // key, so a held press keeps running if mute is toggled.
                val micKeys = arrayOf<Any>(
                    activity.inRoom,
                    activity.connected,     // also re-key on connection changes
                    activity.micMode,
                )
                // Remembered per activity, so the same handler instance is reused across
                // recompositions. It reads the activity's state freshly on each gesture instead of
                // capturing it.
                val micHandler: suspend PointerInputScope.() -> Unit =
                    remember(activity) { MicPointerInput(activity) }
                // The checks run in order and the first match wins. Hands-free with gateOpen and
                // push-to-talk while talking both give the same red. Idle push-to-talk falls
                // through to blue.
                val micColor = when {
                    !activity.inRoom || !activity.connected -> Color(0xFF37474F)
                    // Mute wins over every other mic state.
                    activity.muted -> Color(0xFF546E7A)
                    activity.micMode == MicMode.HANDS_FREE ->
                        if (activity.gateOpen) Color(0xFFD32F2F) else Color(0xFF2E7D32)
                    activity.talking -> Color(0xFFD32F2F)
                    else -> Color(0xFF1976D2)
                }
                Box(
                    modifier = Modifier.size(190.dp).clip(CircleShape).background(micColor).pointerInput(*micKeys, block = micHandler),
                    contentAlignment = Alignment.Center,
                ) {
                    // Unlike micColor, the label has no inRoom or connected branch. Outside a room
                    // it still shows the hands-free or push-to-talk wording, on the grey
                    // background.
                    val micLabel = when {
                        // Same wording as the mute toggle when muted.
                        activity.muted -> "MIKROFON\nKAPALI"
                        activity.micMode == MicMode.HANDS_FREE -> if (activity.gateOpen) "ILETILIYOR" else "DINLIYOR\n(eller serbest)"
                        activity.talking -> "KONUSUYOR"
                        else -> "BAS\nKONUS"
                    }
                    Text(micLabel, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                }

                Spacer(Modifier.height(20.dp))
                Text("Log", color = Color(0xFF90A4AE), fontSize = 13.sp)
                // Monospace log lines.
                Box(modifier = Modifier.fillMaxWidth().height(200.dp).background(Color(0xFF11161C)).padding(8.dp), contentAlignment = Alignment.TopStart) {
                    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                        // Every line is recomposed on each pass. The inner column scrolls inside
                        // the fixed 200dp box, independently of the outer page scroll.
                        for (l in activity.logLines) {
                            Text(l, fontSize = 11.sp, color = Color(0xFFCFD8DC), fontFamily = FontFamily.Monospace)
                        }
                    }
                }
            }
        }

        // Rename dialog for a saved room, outside the scrolling column.
        val target = renameTargetState.value
        // When target becomes null, this branch leaves composition and the remembered text is
        // dropped. Reopening the dialog therefore reseeds the field from the stored label.
        if (target != null) {
            // texti remember ile tut, recompose'da kaybolmasin.
            // Keyed on the room code, so opening the dialog for a different room reseeds the field
            // with that room's label. A null label starts as an empty field.
            val text = remember(target.code) { mutableStateOf(target.label ?: "") }
            // Tapping outside the dialog or pressing back only clears the target and leaves the
            // saved room unchanged. The dismiss slot holds a delete action, not a cancel.
            AlertDialog(
                onDismissRequest = { renameTargetState.value = null },
                confirmButton = { RenameConfirmContent(activity, target, text, renameTargetState)() },
                dismissButton = { RenameDismissContent(activity, target, renameTargetState)() },
                title = { Text("Oda adi") },
                text = { RenameTextContent(target, text)() },
            )
        }
    }

    /**
     * Stateless helpers; every piece of state they touch is passed in.
     */
    companion object {
        private fun joinSavedRoom(
            room: SavedRoom,
            activity: MainActivity,
            codeState: MutableState<String>,
            relayUrlState: MutableState<String>,
        ) {
            // The code is written into the field first, so the disabled field shows the code of
            // the room being joined.
            codeState.value = room.code
            activity.joinRoom(room.code, relayUrlState.value.trim())
        }

        private fun renameSavedRoom(room: SavedRoom, renameTargetState: MutableState<SavedRoom?>) {
            renameTargetState.value = room
        }
    }
}

/**
 * Pointer-input handler for the PTT button.
 */
private class MicPointerInput(
    private val activity: MainActivity,
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        // Always consume the down before deciding whether the press may
        // transmit, so no gesture is left pending.
        scope.awaitEachGesture {
            val down = awaitFirstDown()
            down.consume()
            // The down has already been consumed, so taps in hands-free mode or while disconnected
            // are swallowed without starting a transmission.
            if (!activity.inRoom || !activity.connected || activity.micMode != MicMode.PUSH_TO_TALK) return@awaitEachGesture
            // talking is set before onPttPressed, so the pad turns red and shows its speaking
            // label on the next frame.
            activity.talking = true
            activity.onPttPressed()
            try {
                // Returns on release or on cancellation. The finally block also runs if the
                // coroutine is cancelled by a key change or by leaving composition, so every
                // onPttPressed is paired with one onPttReleased.
                waitForUpOrCancellation()
            } finally {
                activity.talking = false
                activity.onPttReleased()
            }
        }
    }
}

/**
 * The save button of the rename dialog writes the edited label into savedRooms, refreshes the list
 * and closes the dialog.
 */
private class RenameConfirmContent(
    private val activity: MainActivity,
    private val target: SavedRoom,
    private val text: MutableState<String>,
    private val renameTargetState: MutableState<SavedRoom?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading text.value here subscribes this button to the field, so each keystroke
        // recomposes it and the click handler captures the latest text.
        val currentText = text.value
        // The current stored entry is preferred over the target snapshot, so only the label is
        // replaced. A blank label such as "   " is stored as null, which the dialog later shows as
        // an empty field.
        TextButton(
            onClick = {
                activity.savedRooms[target.code] = (activity.savedRooms[target.code] ?: target).copy(label = currentText.ifBlank { null })
                activity.refreshSaved(); renameTargetState.value = null
            },
        ) { Text("Kaydet") }
    }
}

/**
 * The delete button removes the whole saved room by its code, then refreshes the list and closes
 * the dialog.
 */
private class RenameDismissContent(
    private val activity: MainActivity,
    private val target: SavedRoom,
    private val renameTargetState: MutableState<SavedRoom?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(
            onClick = {
                activity.savedRooms.remove(target.code); activity.refreshSaved(); renameTargetState.value = null
            },
        ) { Text("Sil") }
    }
}

/**
 * The dialog body shows an editable label bound straight to the remembered text, plus the room's
 * code as read-only context.
 */
private class RenameTextContent(
    private val target: SavedRoom,
    private val text: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column {
            // Edits go only into the local text state; nothing is saved until the confirm button
            // is pressed.
            OutlinedTextField(
                value = text.value,
                onValueChange = { text.value = it },
                label = { Text("Etiket") },
                singleLine = true,
            )
            // The code is shown but cannot be edited, since it is the key under which the room is
            // stored.
            Text(
                text = "Kod: ${target.code}",
                modifier = Modifier.padding(top = 8.dp),
                fontSize = 12.sp,
                color = Color(0xFF9FA9AE),
            )
        }
    }
}
