/*
 * Stand-in for androidx.activity.ComponentActivity (androidx.activity is not served here): a plain
 * android.app.Activity that keeps the offscreen Compose scene made by setContent, so that the
 * phone stand-in and the tests can render the screen and press on it.
 */
package androidx.activity

import android.app.Activity
import androidx.compose.ui.ImageComposeScene

open class ComponentActivity : Activity() {
    var composeScene: ImageComposeScene? = null

    override fun onDestroy() {
        composeScene?.close()
        composeScene = null
        super.onDestroy()
    }
}
