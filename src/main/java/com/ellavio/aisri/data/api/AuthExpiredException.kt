/*
 * Separate exception type, which watchPairClaimFetch rethrows instead of returning NoConnection.
 */
package com.ellavio.aisri.data.api

class AuthExpiredException(message: String) : Exception(message)
