/*
 * Closes the output stream, then the input stream, in that order.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import java.io.FileOutputStream
import java.io.InputStream

/**
 * IO 挂起函数：关闭输入输出流。
 */
suspend fun closeStreams(outputStream: FileOutputStream, inputStream: InputStream) {
    outputStream.close()
    inputStream.close()
}
