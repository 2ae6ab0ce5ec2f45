/*
 * Exposes the native transport runtime: start turns a JSON config into a handle that
 * networkChange, metadata and stop take, while other calls work on secret keys and descriptors.
 */
package site.renroren.android.transport

import android.content.Context

object NativeTransport {
    init {
        System.loadLibrary("renroren_transport")
    }

    external fun initialize(context: Context)

    external fun networkChange(handle: Long): Boolean

    external fun metadata(handle: Long): String

    external fun start(configJson: String): Long

    external fun endpointId(secretHex: String): String

    external fun generateSecretKey(): String

    external fun decodeDescriptor(encoded: String): String

    external fun stop(handle: Long)
}
