/*
 * Models where playback comes from: a server item known only by id, or a local document opened
 * through a content URI. The companion checks keep document ids out of server recovery and accept
 * only content-scheme resources.
 */
package site.renroren.android

import android.content.ContentResolver
import android.net.Uri

internal sealed interface PlaybackSource {
    val id: String

    data class Server(override val id: String) : PlaybackSource

    data class Document(
        override val id: String,
        val uri: Uri,
        val title: String,
        val mimeType: String?,
        val persisted: Boolean = false,
    ) : PlaybackSource

    companion object {
        const val DOCUMENT_PREFIX = "document:"

        fun isDocumentId(id: String?): Boolean = id?.startsWith(DOCUMENT_PREFIX) == true

        fun allowsDocumentResource(scheme: String?): Boolean = scheme == ContentResolver.SCHEME_CONTENT

        /** Only non-blank ids that do not refer to a local document may be recovered through the server. */
        fun permitsServerRecovery(id: String?): Boolean = !id.isNullOrBlank() && !isDocumentId(id)

        /**
         * A document URI also needs a non-blank authority and path, so a bare content scheme is
         * refused.
         */
        fun acceptsDocumentUri(scheme: String?, authority: String?, path: String?): Boolean =
            scheme == ContentResolver.SCHEME_CONTENT &&
                !authority.isNullOrBlank() &&
                !path.isNullOrBlank()
    }
}
