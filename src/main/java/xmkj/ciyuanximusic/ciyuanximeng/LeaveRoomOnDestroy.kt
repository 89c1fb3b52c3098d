package xmkj.ciyuanximusic.ciyuanximeng

import xmkj.ciyuanximusic.ciyuanximeng.util.TogetherApi

/**
 * Every Exception from leaving is swallowed, so callers never see a failure.
 */
suspend fun leaveRoomOnDestroy(rid: String, cid: String) {
    try {
        TogetherApi.leaveRoom(rid, cid)
    } catch (_: Exception) {
        // Failures while leaving the room are ignored
    }
}
