/*
 * Passes a resolved URL straight to MusicPlayer.play for playback.
 */
package xmkj.ciyuanximusic.ciyuanximeng.player

/** 播放指定 URL 的歌曲 */
internal suspend fun playUrlTask(track: MusicPlayer.TrackInfo, url: String) {
    MusicPlayer.play(track, url)
}
