package xmkj.ciyuanximusic.ciyuanximeng.util

import java.io.FileOutputStream

/**
 * IO 挂起函数：写入下载数据块。
 */
suspend fun writeChunk(outputStream: FileOutputStream, buffer: ByteArray, bytesRead: Int) =
    outputStream.write(buffer, 0, bytesRead)
