/*
 * Shares the current track. Tracks with no local path and a disabled source are refused. Otherwise
 * the lyrics are formatted as timestamped lines, a play URL is resolved, and ShareManager creates
 * a link whose invite text opens the share sheet. isSharing is set only around this work.
 */
package xmkj.ciyuanximusic.ciyuanximeng.play

import androidx.compose.runtime.MutableState

import xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer
import xmkj.ciyuanximusic.ciyuanximeng.ui.DynamicIslandHost
import xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService
import xmkj.ciyuanximusic.ciyuanximeng.util.ShareManager

/**
 * 分享当前播放歌曲：
 * - 仅对允许分享的曲目（本地文件或音源启用）生成外链，并弹出分享面板；
 * - 否则显示「音源已禁用，无法分享」。
 */
suspend fun shareTrack(
    track: MusicPlayer.TrackInfo,
    isSourceEnabled: Boolean,
    isSharing: MutableState<Boolean>,
    shareResultText: MutableState<String>,
    showShareSheet: MutableState<Boolean>
) {
    // A local path makes the track shareable whatever the source setting is.
    if (track.localPath.isEmpty() && !isSourceEnabled) {
        DynamicIslandHost.show("音源已禁用，无法分享")
        return
    }
    isSharing.value = true
    try {
        val lyricsText = MusicPlayer.getFullLyrics().joinToString("\n") { (timeMs, text) ->
            val m = (timeMs / 60000).toInt()
            val s = ((timeMs % 60000) / 1000).toInt()
            // For 83456 ms: m=1, s=23, ms=456, printed as [01:23.45] in hundredths.
            val ms = (timeMs % 1000).toInt()
            "[%02d:%02d.%02d]%s".format(m, s, ms / 10, text)
        }
        // 当前播放地址为空时向音源重新获取
        val playUrl = MusicPlayer.playUrl?.ifEmpty { null }
            ?: MusicSourceService.getPlayUrl(track.id, track.hash, "", "") ?: ""
        val result = ShareManager.createShare(
            track.name,
            track.artist,
            playUrl,
            lyricsText,
            track.coverUrl,
            track.id,
            track.hash,
            track.duration
        )
        if (result.success) {
            shareResultText.value =
                "邀请你来次元惜APP听《${track.name}》\n${result.shareUrl}"
            showShareSheet.value = true
        } else {
            DynamicIslandHost.show(result.msg)
        }
    } catch (e: Exception) {
        DynamicIslandHost.show("分享失败：${e.message}")
    } finally {
        // Runs after success, failure or a caught exception, but not after the early refusal,
        // which never set the flag.
        isSharing.value = false
    }
}
