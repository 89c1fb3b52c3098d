package xmkj.ciyuanximusic.ciyuanximeng.util

/**
 * A song as MusicFree plugins hand it around; id is the source's own song id.
 */
data class MFSong(
    val id: String,
    val pluginName: String,
    val title: String,
    val artist: String,
    val album: String,
    val artwork: String,
    val duration: Int,
    val qualityTags: List<String>
)
