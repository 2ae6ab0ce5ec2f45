// Stand-in (tests only) for the system file picker and a documents provider: Robolectric starts no picker,
// so choose() answers the app's ACTION_OPEN_DOCUMENT as a person picking a file would, with a content:// URI
// of this provider, which serves generated files (WAV tones, and a text file that is not media).
package site.renroren.stubs

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

object DocumentsStandIn {
    const val AUTHORITY = "site.renroren.stubs.documents"
    private val folder by lazy { File(System.getProperty("java.io.tmpdir"), "renroren-documents-${ProcessHandle.current().pid()}") }

    /** Writes the files the provider serves: two tones of 8 s and a text file. */
    @Synchronized
    fun install() {
        folder.mkdirs()
        File(folder, "Morning walk.wav").writeBytes(wav(8, 440.0))
        File(folder, "Evening call.wav").writeBytes(wav(8, 660.0))
        File(folder, "notes.txt").writeText("Not a media file\n")
    }

    fun uri(name: String): Uri = Uri.parse("content://$AUTHORITY/document/${Uri.encode(name)}")

    /**
     * Answers the activity's pending ACTION_OPEN_DOCUMENT with [name], with the read and persistable
     * grants a picker gives.
     */
    fun choose(activity: Activity, name: String) {
        if (activity.contentResolver.acquireContentProviderClient(AUTHORITY)?.also { it.close() } == null) {
            Robolectric.setupContentProvider(Provider::class.java, AUTHORITY)
        }
        val request = checkNotNull(shadowOf(activity).nextStartedActivityForResult) { "No picker was opened" }
        check(request.intent.action == Intent.ACTION_OPEN_DOCUMENT) { "Not a document picker: ${request.intent}" }
        shadowOf(activity).receiveResult(
            request.intent,
            Activity.RESULT_OK,
            Intent().setData(uri(name)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION),
        )
    }

    private fun wav(seconds: Int, frequency: Double): ByteArray {
        val rate = 44_100
        val samples = rate * seconds
        return ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVE".toByteArray())
            put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
            put("data".toByteArray()).putInt(samples * 2)
            for (i in 0 until samples) putShort((sin(2 * PI * frequency * i / rate) * 8_000).toInt().toShort())
        }.array()
    }

    class Provider : ContentProvider() {
        private fun file(uri: Uri) = File(folder, uri.lastPathSegment.orEmpty()).takeIf { it.isFile }

        override fun onCreate() = true

        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor? {
            val file = file(uri) ?: return null
            val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
            return MatrixCursor(columns).apply {
                addRow(columns.map { if (it == OpenableColumns.SIZE) file.length() else file.name }.toTypedArray())
            }
        }

        override fun getType(uri: Uri): String? = when (file(uri)?.extension) {
            "wav" -> "audio/wav"
            "txt" -> "text/plain"
            else -> null
        }

        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(file(uri) ?: throw java.io.FileNotFoundException(uri.toString()), ParcelFileDescriptor.MODE_READ_ONLY)

        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }
}
