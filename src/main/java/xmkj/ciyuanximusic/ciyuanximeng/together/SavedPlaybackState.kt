/*
 * Immutable snapshot of an optional track and URL, a position and whether playing.
 */
package xmkj.ciyuanximusic.ciyuanximeng.together

import xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer

internal data class SavedPlaybackState(
    val track: MusicPlayer.TrackInfo?,
    val url: String?,
    val position: Long,
    val isPlaying: Boolean
)
