package xmkj.ciyuanximusic.ciyuanximeng

// 悬浮房间数据
data class SuspendedRoom(
    val roomId: String,
    val coverUrl: String,
    val title: String
)
