/*
 * Computes the receiver track id set after switching one track type, and compares expected with
 * actual sets.
 */
package site.renroren.android

object CastTrackSelection {
    fun select(tracks: List<CastTrackIdentity>, active: LongArray, type: String, id: String?): LongArray {
        require(type == "audio" || type == "subtitle")
        require(type != "audio" || id != null) { "Audio cannot be disabled" }
        val selected = id?.let { requested ->
            tracks.singleOrNull { it.type == type && it.id == requested }
                ?: error("This source track is unavailable on the receiver")
        }
        val receiverIds = tracks.filter { it.type == type }.map { it.receiverId }.toSet()
        // Keeps active ids of other types, drops every id of this type, then adds the chosen one;
        // e.g. active [1,5] with subtitles {5,6}, picking 6 gives [1,6].
        return (active.filterNot(receiverIds::contains) + listOfNotNull(selected?.receiverId)).distinct().toLongArray()
    }

    fun confirmed(expected: LongArray, actual: LongArray) = expected.toSet() == actual.toSet()
}
