/*
 * Hands a track's local path to MusicPlayer.play for playback.
 */
package xmkj.ciyuanximusic.ciyuanximeng.player

/** 播放本地歌曲 */
internal suspend fun playLocalTrackTask(track: MusicPlayer.TrackInfo) {
    MusicPlayer.play(track, track.localPath)
}
