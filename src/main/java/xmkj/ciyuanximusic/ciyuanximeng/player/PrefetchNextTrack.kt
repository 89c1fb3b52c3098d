/*
 * Warms the play-URL lookup for the upcoming track, passing the source type derived from the track
 * itself.
 */
package xmkj.ciyuanximusic.ciyuanximeng.player

import xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService

/**
 * 预取下一首的播放链接，失败时忽略。
 */
suspend fun prefetchNextTrack(nextTrack: MusicPlayer.TrackInfo) {
    // Exceptions are swallowed so a failed prefetch does not reach the caller.
    try {
        MusicSourceService.prefetchPlayUrl(
            nextTrack.id,
            nextTrack.hash,
            source = MusicPlayer.trackSourceType(nextTrack)
        )
    } catch (_: Exception) { }
}
