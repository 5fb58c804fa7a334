package unnamed

/**
 * One media on a region's timeline: when it started (server clock, ms), how long it ran or will run
 * (null when unknown), a status for entries without a known length, and whether it was cut short.
 */
data class TimelineEntry(
    val mediaId: Int,
    val startAt: Long,
    val durationMs: Long?,
    val status: String? = null,
    val force: Boolean = false
)
