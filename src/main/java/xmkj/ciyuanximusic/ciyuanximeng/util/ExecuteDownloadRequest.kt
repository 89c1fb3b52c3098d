package xmkj.ciyuanximusic.ciyuanximeng.util

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * IO 挂起函数：执行下载 HTTP 请求。
 */
suspend fun executeDownloadRequest(client: OkHttpClient, request: Request): Response =
    client.newCall(request).execute()
