/*
 * Reads the audio file with JAudioTagger and sets title, artist and album when they are non-empty.
 * It then sets lyrics and cover art when they are given, and writes the tag back to the same file.
 * Each field's failure is caught so the rest still apply. Errors from reading or writing the file
 * itself reach the caller.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import java.io.File

import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.jaudiotagger.tag.images.ArtworkFactory

/**
 * 为下载的音频文件嵌入元数据与歌词。
 */
suspend fun embedMetadataToAudioFile(file: File, title: String, artist: String, album: String, lyricText: String?, coverBytes: ByteArray?) {
    val audioFile = AudioFileIO.read(file)
    val tag = audioFile.tagOrCreateAndSetDefault

    if (title.isNotEmpty()) { try { tag.setField(FieldKey.TITLE, title) } catch (_: Exception) {} }
    if (artist.isNotEmpty()) { try { tag.setField(FieldKey.ARTIST, artist) } catch (_: Exception) {} }
    if (album.isNotEmpty()) { try { tag.setField(FieldKey.ALBUM, album) } catch (_: Exception) {} }

    if (!lyricText.isNullOrEmpty()) {
        try {
            tag.setField(FieldKey.LYRICS, lyricText)
            ApiLogger.log("嵌入歌词", title, true, "LYRICS 字段写入成功")
        } catch (e: Exception) {
            ApiLogger.log("嵌入歌词", title, false, "LYRICS 字段不支持: ${e::class.simpleName}: ${e.message}")
        }
    }

    if (coverBytes != null && coverBytes.isNotEmpty()) {
        try {
            // Artwork is built from a file, so the cover bytes pass through a temporary file that
            // is deleted right after.
            val tempFile = File.createTempFile("dl_cover_", ".jpg")
            tempFile.writeBytes(coverBytes)
            val artwork = ArtworkFactory.createArtworkFromFile(tempFile)
            tempFile.delete()
            // Clears old artwork so only this cover remains.
            tag.deleteArtworkField()
            tag.setField(artwork)
            ApiLogger.log("嵌入封面", title, true, "封面嵌入成功")
        } catch (e: Exception) {
            ApiLogger.log("嵌入封面", title, false, "封面嵌入失败: ${e::class.simpleName}: ${e.message}")
        }
    }

    AudioFileIO.write(audioFile)
    ApiLogger.log("嵌入元数据", title, true, "音频文件写入完成 file=${file.name}")
}
