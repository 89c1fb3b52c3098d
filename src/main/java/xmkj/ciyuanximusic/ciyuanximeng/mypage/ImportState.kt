/*
 * Models each step of importing an external playlist as a sealed hierarchy, so an exhaustive when
 * must handle every case from idle through success or error.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import xmkj.ciyuanximusic.ciyuanximeng.util.ExternalPlaylistImporter

sealed class ImportState {
    data object Idle    : ImportState()
    data object Parsing : ImportState()
    data class  Parsed(val playlist: ExternalPlaylistImporter.ImportedPlaylist) : ImportState()
    /**
     * Progress comes from the importer, and isCloud is carried on into Success.
     */
    data class  Importing(
        val progress  : ExternalPlaylistImporter.ImportProgress,
        val isCloud   : Boolean
    ) : ImportState()
    data class  Success(
        val playlistName : String,
        val songCount    : Int,
        val isCloud      : Boolean
    ) : ImportState()
    data class  Error(val message: String) : ImportState()
}
