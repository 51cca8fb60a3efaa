package com.ellavio.aisri.data.api

/** A dated index value; index may be null. */
data class AisriHistPoint(val date: String, val index: Int?)
