package site.renroren.android.games

/** A save-state slot manifest entry. */
data class SavedState(
    val slot: String,
    val updatedAt: String,
    val size: Long,
    val hasPreview: Boolean,
    val previewUrl: String = "",
    /** State payload URL; empty when not given. */
    val url: String = "",
    val revision: String = "",
    val compatible: Boolean = true,
)
