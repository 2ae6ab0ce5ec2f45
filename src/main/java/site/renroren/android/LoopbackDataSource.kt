/*
 * Builds Media3 data sources whose HTTP traffic stays on one origin and carries a bridge token.
 * Factory keeps a single OkHttp client that refuses redirects, checks every outgoing request
 * against the current origin in an interceptor and stamps the token header. createDataSource wraps
 * that client in a ResolvingDataSource that rejects off-origin URIs before a connection opens.
 * origin and bridgeToken are lambdas read on each call, so new values apply without rebuilding the
 * factory.
 */
package site.renroren.android

import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/** Adapts Media3/OkHttp to the same no-redirect, origin-checked transport used for media. */
internal object LoopbackDataSource {
    @UnstableApi
    class Factory(
        private val origin: () -> String,
        private val bridgeToken: () -> String,
    ) : DataSource.Factory {
        /**
         * Redirects are not followed, so a 3xx response comes back as-is and never leads the
         * request to a host the interceptor has not checked.
         */
        private val client = OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val url = chain.request().url.toString()
                if (!ProfileConnection.sameOrigin(url, origin()))
                    throw IOException("Media URL is outside the enrolled transport")
                // The token header is added only after the origin check passes, so it is never
                // sent to another origin.
                chain.proceed(chain.request().newBuilder()
                    .header("X-PB-Native-Bridge", bridgeToken())
                    .build())
            }
            .build()

        override fun createDataSource(): DataSource =
            ResolvingDataSource(OkHttpDataSource.Factory(client).createDataSource()) { dataSpec ->
                val target = dataSpec.uri.toString()
                // This check runs while the DataSpec is resolved, so an off-origin URI fails the
                // open with IOException before OkHttp is reached.
                if (!ProfileConnection.sameOrigin(target, origin()))
                    throw IOException("Media URL is outside the enrolled transport")
                dataSpec
            }
    }
}
