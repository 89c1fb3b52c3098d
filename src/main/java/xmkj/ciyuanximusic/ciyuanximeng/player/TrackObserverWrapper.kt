/*
 * Adapts a lambda to MusicPlayer.TrackObserver, passing each track through unchanged, including
 * null.
 */
package xmkj.ciyuanximusic.ciyuanximeng.player

internal class TrackObserverWrapper(
    private val observer: (MusicPlayer.TrackInfo?) -> Unit
) : MusicPlayer.TrackObserver {
    override fun onTrackChanged(track: MusicPlayer.TrackInfo?) {
        observer(track)
    }
}
