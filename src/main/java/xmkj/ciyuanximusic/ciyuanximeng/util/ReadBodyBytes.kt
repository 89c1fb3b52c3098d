package xmkj.ciyuanximusic.ciyuanximeng.util

import okhttp3.ResponseBody

/**
 * IO 挂起函数：读取响应体。
 */
suspend fun readBodyBytes(body: ResponseBody): ByteArray = body.bytes()
