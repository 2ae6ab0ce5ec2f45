/*
 * Runs when the receiver answers a media-channel call. It drops the result with an error if the
 * request no longer owns the sender's attached session and reply. Otherwise success runs the
 * follow-up action and then finishes with the sender's state.
 */
package site.renroren.android

import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.api.ResultCallback
import org.json.JSONObject

/** Finishes a cast control request once the receiver answers, unless the attached session changed meanwhile. */
internal class CompleteCallback(
    private val request: CastRequest<JSONObject>,
    private val sender: NativeCastSender,
    private val reply: (JSONObject?, String?) -> Unit,
    private val after: () -> Unit
) : ResultCallback<RemoteMediaClient.MediaChannelResult> {
    override fun onResult(result: RemoteMediaClient.MediaChannelResult) {
        if (!request.owns(sender.attached, reply)) {
            request.finish(null, "Cast receiver session changed")
            return
        }
        if (result.status.isSuccess) {
            // The state is read after this runs, so whatever the follow-up changes in the sender
            // is part of the reply.
            after()
            request.finish(sender.state(), null)
        } else {
            request.finish(null, "Chromecast control failed (${result.status.statusCode})")
        }
    }
}
