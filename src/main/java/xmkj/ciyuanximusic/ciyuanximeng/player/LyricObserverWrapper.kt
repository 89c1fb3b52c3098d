/*
 * Adapts a plain lambda to MusicPlayer.LyricObserver, passing each lyric string through unchanged.
 */
package xmkj.ciyuanximusic.ciyuanximeng.player

internal class LyricObserverWrapper(
    private val observer: (String) -> Unit
) : MusicPlayer.LyricObserver {
    override fun onLyricChanged(lyric: String) {
        observer(lyric)
    }
}
