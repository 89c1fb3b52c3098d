package xmkj.ciyuanximusic.ciyuanximeng.search

// 统一歌单项
data class UnifiedPlaylistItem(
    val id: String,
    val name: String,
    val description: String,
    val coverUrl: String,
    val songCount: Int,
    val isCloud: Boolean,
    val cloudId: Long,
    val isFavorite: Int = 0 // 收藏标记，默认 0
)
