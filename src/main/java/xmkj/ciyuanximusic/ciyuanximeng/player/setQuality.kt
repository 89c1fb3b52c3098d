/*
 * Only records the quality; no effect mode or playback change happens here.
 */
package xmkj.ciyuanximusic.ciyuanximeng.player

internal suspend fun MusicPlayer.setQuality(quality: xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService.Quality) {
    MusicPlayer.currentQuality = quality
}
