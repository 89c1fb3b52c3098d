package xmkj.ciyuanximusic.ciyuanximeng.util

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * IO 挂起函数：执行封面下载请求。
 */
suspend fun executeCoverRequest(client: OkHttpClient, request: Request): Response =
    client.newCall(request).execute()
