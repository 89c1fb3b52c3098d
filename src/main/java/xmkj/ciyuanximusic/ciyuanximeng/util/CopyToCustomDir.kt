/*
 * Copies a local file into the document tree named by a tree URI, replacing any same-named file,
 * then deletes the source and returns the new document's URI. A missing tree, a failed create or a
 * missing output stream yields null, and exceptions are logged, not thrown.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import android.content.Context
import android.net.Uri

import androidx.documentfile.provider.DocumentFile

import java.io.File
import java.io.FileInputStream

/**
 * 复制文件到自定义目录。
 *
 * @param context 上下文，用于访问 ContentResolver 和 DocumentFile。
 * @param treeUri 目标目录的 Tree URI。
 * @param fileName 文件名称。
 * @param srcFile 源文件。
 * @return 复制成功的文件 URI，失败返回 null。
 */
suspend fun copyToCustomDir(context: Context, treeUri: Uri, fileName: String, srcFile: File): Uri? {
    try {
        val treeDoc = DocumentFile.fromTreeUri(context, treeUri) ?: return null
        val existing = treeDoc.findFile(fileName)
        // Removes any file of this name so the new document takes its place.
        if (existing != null) existing.delete()

        val mimeType = DownloadManagerUtil.guessMimeType(fileName)
        val docFile = treeDoc.createFile(mimeType, fileName) ?: return null

        val inputStream = FileInputStream(srcFile)
        // The input stream is already open here, so it is closed by hand before returning null.
        val outputStream = context.contentResolver.openOutputStream(docFile.uri, "w") ?: run {
            inputStream.close()
            return null
        }
        inputStream.use {
            outputStream.use {
                val buffer = ByteArray(8192)
                var bytesRead: Int
                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    outputStream.write(buffer, 0, bytesRead)
                }
                outputStream.flush()
            }
        }
        // The source is deleted only after the full copy has been flushed.
        srcFile.delete()
        return docFile.uri
    } catch (e: Exception) {
        ApiLogger.log("下载", fileName, false, "复制到自定义目录失败: ${e::class.simpleName}: ${e.message}")
        return null
    }
}
