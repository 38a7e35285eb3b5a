/*
 * Stand-in for androidx.activity.compose.setContent (not served here): composes the content in an
 * offscreen ImageComposeScene (Compose for Desktop) the size of a 1080 x 2400 phone, kept on the
 * activity for the phone stand-in and the tests.
 */
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    composeScene?.close()
    composeScene = ImageComposeScene(1080, 2400, Density(2f), content = content)
}
