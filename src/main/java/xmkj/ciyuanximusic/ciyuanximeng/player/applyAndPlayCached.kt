/*
 * Sets the effect mode for the current quality, then plays the track from the supplied cached
 * location.
 */
package xmkj.ciyuanximusic.ciyuanximeng.player

internal suspend fun MusicPlayer.applyAndPlayCached(
    track: xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer.TrackInfo,
    cached: String
) {
    MusicPlayer.applyMasterEffectMode(MusicPlayer.currentQuality)
    MusicPlayer.play(track, cached)
}
