/*
 * Adds one song to the cloud playlist given by item.cloudId for one user id, returning the API's
 * Result unchanged.
 */
package xmkj.ciyuanximusic.ciyuanximeng.search

class CloudSongAdder(
    private val ciyuanxiId: String,
    private val item: UnifiedPlaylistItem,
    private val song: xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService.Song
) {
    suspend fun add(): Result<Int> {
        return xmkj.ciyuanximusic.ciyuanximeng.util.PlaylistApi.addSongToPlaylist(ciyuanxiId, item.cloudId, song)
    }
}
