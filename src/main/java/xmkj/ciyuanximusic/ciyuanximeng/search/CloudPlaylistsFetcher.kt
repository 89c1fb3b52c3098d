/*
 * Wraps PlaylistApi.getPlaylists for one user id, returning its Result of cloud playlists
 * unchanged.
 */
package xmkj.ciyuanximusic.ciyuanximeng.search

class CloudPlaylistsFetcher(
    private val ciyuanxiId: String,
) {
    suspend fun fetch(): Result<List<xmkj.ciyuanximusic.ciyuanximeng.util.PlaylistApi.CloudPlaylist>> {
        return xmkj.ciyuanximusic.ciyuanximeng.util.PlaylistApi.getPlaylists(ciyuanxiId)
    }
}
