package xmkj.ciyuanximusic.ciyuanximeng.mypage

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File

/**
 * The device's storage provider for a folder the user picks, speaking the documents protocol that
 * DocumentFile uses (Robolectric's resolver calls the query form DocumentsProvider refuses): the
 * folder is document "root", its files "root/<name>" (written through streams the test registers:
 * Robolectric's file descriptors need java.io opened to it).
 */
class FolderProvider : ContentProvider() {
    companion object { lateinit var dir: File }

    fun file(id: String) = File(dir, id.removePrefix("root").removePrefix("/"))

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor {
        val id = DocumentsContract.getDocumentId(uri)
        val ids = if (uri.lastPathSegment == "children") file(id).list().orEmpty().map { "$id/$it" } else listOf(id)
        return MatrixCursor(projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME)).apply {
            for (d in ids) newRow().add(Document.COLUMN_DOCUMENT_ID, d).add(Document.COLUMN_DISPLAY_NAME, file(d).name)
                .add(Document.COLUMN_MIME_TYPE, if (file(d).isDirectory) Document.MIME_TYPE_DIR else "audio/mpeg")
                .add(Document.COLUMN_FLAGS, Document.FLAG_DIR_SUPPORTS_CREATE or Document.FLAG_SUPPORTS_DELETE or Document.FLAG_SUPPORTS_WRITE)
                .add(Document.COLUMN_SIZE, file(d).length())
        }
    }

    /** DocumentsContract's createDocument and deleteDocument calls. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        @Suppress("DEPRECATION") val uri = extras!!.getParcelable<Uri>("uri")!!
        val id = DocumentsContract.getDocumentId(uri)
        return when (method) {
            "android:createDocument" -> "$id/${extras.getString(Document.COLUMN_DISPLAY_NAME)}".let { child ->
                file(child).createNewFile()
                Bundle().apply { putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, child)) }
            }
            "android:deleteDocument" -> null.also { file(id).delete() }
            else -> null
        }
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
