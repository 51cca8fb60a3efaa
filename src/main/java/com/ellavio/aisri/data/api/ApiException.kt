/*
 * Exception type that carries only a message string, with no cause.
 */
package com.ellavio.aisri.data.api

class ApiException(message: String) : Exception(message)
