/*
 * Draws the version-update prompt as a full-screen, half-transparent black backdrop with
 * VersionStatusOverlay centered on it. Both ways of closing, a tap on the backdrop or the lambda
 * handed to VersionStatusOverlay, only write false into showUpdateDialog; this code never sets it
 * true.
 */
package xmkj.ciyuanximusic.ciyuanximeng

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import xmkj.ciyuanximusic.ciyuanximeng.util.AppApiService
import xmkj.ciyuanximusic.ciyuanximeng.version.VersionStatusOverlay

@Composable
internal fun VersionUpdateOverlay(
    showUpdateDialog: MutableState<Boolean>,
    versionInfo: MutableState<AppApiService.VersionInfo>
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            .clickable { showUpdateDialog.value = false },
        contentAlignment = Alignment.Center
    ) {
        // Swallows clicks so tapping the overlay content does not dismiss it
        Box(
            modifier = Modifier.clickable {},
            contentAlignment = Alignment.TopStart
        ) {
            // Reads versionInfo.value here, so a new value recomposes the shown details; the
            // second argument is the close callback.
            VersionStatusOverlay(
                versionInfo.value,
                { showUpdateDialog.value = false }
            )
        }
    }
}
