/*
 * Checks a content URI picked by the user before playback: the URI shape, the display name, a
 * media type and a seekable descriptor. When the grant allows it, it takes persistable read
 * permission. It then builds a PlaybackSource.Document with a random id. failure turns errors from
 * this path into user messages, and the messages of IllegalArgumentException are passed through as
 * written.
 */
package site.renroren.android

import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.CancellationSignal
import android.provider.OpenableColumns
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.webkit.MimeTypeMap
import java.io.FileNotFoundException
import java.util.Locale
import java.util.UUID

/** Validates picked media documents and describes access failures. */
object DocumentAccess {
    internal fun validate(resolver: ContentResolver, uri: Uri, flags: Int, hintedType: String?,
        cancellation: CancellationSignal): PlaybackSource.Document {
        if (!PlaybackSource.acceptsDocumentUri(uri.scheme, uri.authority, uri.path)) {
            throw IllegalArgumentException("Open an audio or video file from the system Files picker.")
        }
        // A missing cursor, an empty cursor or a blank name falls back to "Media file", which is
        // also the name used for the extension lookup.
        val displayName = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null, cancellation)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }?.takeIf(String::isNotBlank) ?: "Media file"
        val providerType = resolver.getType(uri) ?: hintedType
        val extensionType = MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(displayName.substringAfterLast('.', "").lowercase(Locale.ROOT))
        // The provider type (or the hint) is tried before the extension type; for example,
        // application/octet-stream with "clip.MP4" yields video/mp4 from the extension.
        val mimeType = listOfNotNull(providerType, extensionType).find { it.startsWith("audio/") || it.startsWith("video/") }
            ?: throw IllegalArgumentException("Choose an audio or video file. This provider did not identify a media file.")
        (resolver.openAssetFileDescriptor(uri, "r", cancellation)
            ?: throw FileNotFoundException("The provider could not open this file.")).use { descriptor ->
            try {
                // Providers that hand out pipes fail to seek with ESPIPE.
                Os.lseek(descriptor.fileDescriptor, 0L, OsConstants.SEEK_CUR)
            } catch (error: ErrnoException) {
                // Other errno values are rethrown and map to failure's generic message.
                if (error.errno == OsConstants.ESPIPE) {
                    throw IllegalArgumentException("This provider offers a stream that cannot seek. Download the file in its app, then open the downloaded file.")
                }
                throw error
            }
        }
        // Cancellation is checked after the descriptor is closed, before any permission is taken.
        cancellation.throwIfCanceled()
        // The permission is persisted only when the grant carries both the persistable and the
        // read flag.
        if (flags and Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION != 0 && flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0) {
            resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return PlaybackSource.Document(
            "${PlaybackSource.DOCUMENT_PREFIX}${UUID.randomUUID()}",
            uri,
            displayName,
            mimeType,
            hasPersistedRead(resolver, uri),
        )
    }

    /**
     * Needs an entry for this exact URI that includes read permission.
     */
    fun hasPersistedRead(resolver: ContentResolver, uri: Uri): Boolean =
        resolver.persistedUriPermissions.any { it.uri == uri && it.isReadPermission }

    /**
     * Messages are matched by exception type, so subclasses of these exceptions get the same text.
     */
    fun failure(error: Throwable): String = when (error) {
        is SecurityException -> "File access was denied or expired. Choose the file again to grant read access."
        is FileNotFoundException -> "This file is unavailable. Check the provider app and choose the file again."
        is IllegalArgumentException -> error.message ?: "Choose an audio or video file."
        else -> "The file provider could not open this file. Check its connection and try again."
    }
}
