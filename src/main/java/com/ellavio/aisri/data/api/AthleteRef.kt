/*
 * Immutable athlete reference; avatar may be null, following is a boolean.
 */
package com.ellavio.aisri.data.api

data class AthleteRef(val userId: String, val name: String, val avatar: String?, val isFollowing: Boolean)
