/*
 * Plays a saved track from the given URL and seeks to the saved position when it is positive. It
 * then pauses again unless the startup playback setting is enabled.
 */
package xmkj.ciyuanximusic.ciyuanximeng

import xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer
import xmkj.ciyuanximusic.ciyuanximeng.util.PlaybackStateManager
import xmkj.ciyuanximusic.ciyuanximeng.util.StartupPlaySettings

fun restorePlaybackUrl(track: MusicPlayer.TrackInfo, url: String, savedState: PlaybackStateManager.PlaybackState, activity: MainActivity) {

    MusicPlayer.play(track, url)
    if (savedState.playPosition > 0) {
        MusicPlayer.seekTo(savedState.playPosition)
    }
    if (!StartupPlaySettings.isEnabled(activity)) {
        MusicPlayer.pause()
    }
}
