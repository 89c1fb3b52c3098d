/*
 * Sets the effect mode for the current quality, then plays the track's local path.
 */
package xmkj.ciyuanximusic.ciyuanximeng.player

internal suspend fun MusicPlayer.applyAndPlay(track: xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer.TrackInfo) {
    MusicPlayer.applyMasterEffectMode(MusicPlayer.currentQuality)
    MusicPlayer.play(track, track.localPath)
}
