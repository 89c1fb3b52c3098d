/*
 * Plays a saved track from its local path and seeks to the saved position only when it is above
 * zero. It then pauses unless startup playback is enabled in settings.
 */
package xmkj.ciyuanximusic.ciyuanximeng

import xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer
import xmkj.ciyuanximusic.ciyuanximeng.util.PlaybackStateManager
import xmkj.ciyuanximusic.ciyuanximeng.util.StartupPlaySettings

fun restorePlayback(track: MusicPlayer.TrackInfo, savedState: PlaybackStateManager.PlaybackState, activity: MainActivity) {

    MusicPlayer.play(track, track.localPath)
    if (savedState.playPosition > 0) {
        MusicPlayer.seekTo(savedState.playPosition)
    }
    if (!StartupPlaySettings.isEnabled(activity)) {
        MusicPlayer.pause()
    }
}
