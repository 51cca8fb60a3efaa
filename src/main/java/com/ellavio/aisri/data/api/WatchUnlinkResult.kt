package com.ellavio.aisri.data.api

/** Result of unlinking a watch. */
sealed class WatchUnlinkResult {
    /** [alreadyUnlinked]: the watch was already unlinked. */
    data class Unlinked(
        val alreadyUnlinked: Boolean,
        /** Other ids unlinked together with this one. */
        val alsoUnlinked: List<Long>,
    ) : WatchUnlinkResult()

    /**
     * Kept apart from Unlinked with alreadyUnlinked true, so callers must handle both.
     */
    object NotFound : WatchUnlinkResult()

    /** All sources were unlinked; [ids] lists them. */
    data class AllUnlinked(val ids: List<Long>) : WatchUnlinkResult()

    object NoConnection : WatchUnlinkResult()

    /**
     * Failed carries an optional detail that may be null.
     */
    data class Failed(val detail: String?) : WatchUnlinkResult()
}
