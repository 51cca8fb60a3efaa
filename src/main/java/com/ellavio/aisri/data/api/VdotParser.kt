/*
 * Parses raw response text as JSON and reads its nullable vdot value.
 */
package com.ellavio.aisri.data.api

import org.json.JSONObject

    internal val vdotParser: (String) -> Double? = { raw -> JSONObject(raw).optDoubleOrNull("vdot") }
