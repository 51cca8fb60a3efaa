package com.ellavio.aisri.data.api

/** Result of claiming a watch link. */
sealed class WatchClaimResult {
    /**
     * A successful claim may still carry a null athlete.
     */
    data class Linked(val athlete: String?) : WatchClaimResult()

    /** Rate-limited; retryAfterSec is the suggested wait in seconds (null if unknown). */
    data class RateLimited(val retryAfterSec: Int? = null) : WatchClaimResult()

    /**
     * Object cases are singletons, so match them with is or ==.
     */
    object InvalidFormat : WatchClaimResult()

    object ExpiredOrInvalid : WatchClaimResult()
    object SignInAgain : WatchClaimResult()
    object NoConnection : WatchClaimResult()
    /**
     * The detail may be null.
     */
    data class Failed(val detail: String?) : WatchClaimResult()
}
