/*
 * Links a source track id and type to its receiver-side numeric track id.
 */
package site.renroren.android

data class CastTrackIdentity(val id: String, val type: String, val sourceIndex: Int, val receiverId: Long)
