/*
 * Shows the mini player's play or pause icon at 30dp, tinted DreamPink, with the glyph chosen by
 * the playing state.
 */
package xmkj.ciyuanximusic.ciyuanximeng

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.size

@Composable
internal fun MiniPlayerPlayIcon(isPlaying: Boolean) {
    // While playing, the pause glyph is shown; otherwise play.
    if (isPlaying) {
        Icon(IconsEx.PauseCircle(), contentDescription = "暂停", modifier = Modifier.size(30.dp), tint = DreamPink)
    } else {
        Icon(IconsEx.PlayCircle(), contentDescription = "播放", modifier = Modifier.size(30.dp), tint = DreamPink)
    }
}
