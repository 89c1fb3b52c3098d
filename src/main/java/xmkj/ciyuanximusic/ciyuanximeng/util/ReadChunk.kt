package xmkj.ciyuanximusic.ciyuanximeng.util

import java.io.InputStream

/**
 * IO 挂起函数：读取下载数据块。
 */
suspend fun readChunk(inputStream: InputStream, buffer: ByteArray): Int =
    inputStream.read(buffer)
