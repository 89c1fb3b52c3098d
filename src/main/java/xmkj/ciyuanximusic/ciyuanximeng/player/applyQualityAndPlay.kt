/*
 * Makes the given quality current, sets its effect mode and plays the track from the URL.
 */
package xmkj.ciyuanximusic.ciyuanximeng.player

internal suspend fun MusicPlayer.applyQualityAndPlay(
    effectiveQuality: xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService.Quality,
    track: xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer.TrackInfo,
    url: String
) {
    if (effectiveQuality != MusicPlayer.currentQuality) {
        MusicPlayer.currentQuality = effectiveQuality
    }
    // After the update above, this equals currentQuality.
    MusicPlayer.applyMasterEffectMode(effectiveQuality)
    MusicPlayer.play(track, url)
}
