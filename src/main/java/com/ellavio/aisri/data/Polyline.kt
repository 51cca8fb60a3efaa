/*
 * Builds coordinates by summing signed deltas read from the string; a string cut off mid-point
 * ends decoding, keeping the points already finished.
 */
package com.ellavio.aisri.data

// Polyline decoder. Decodes a precision-5 encoded polyline into a list of (lat, lng) pairs.

object Polyline
{
    fun decode(encoded: String?): List<Pair<Double, Double>>
    {
        if (encoded.isNullOrEmpty()) return emptyList()
        val out = ArrayList<Pair<Double, Double>>()
        var index = 0
        var lat = 0
        var lng = 0
        try
        {
            while (index < encoded.length)
            {
                var shift = 0
                var result = 0
                var b: Int
                do
                {
                    // Each character minus 63 gives five data bits, and a value of 0x20 or higher
                    // means more chunks follow.
                    b = encoded[index++].code - 63
                    result = result or ((b and 0x1f) shl shift)
                    shift += 5
                }
                while (b >= 0x20)
                // An odd result is a negative delta stored inverted, so e.g. result 3 adds -2.
                lat += if (result and 1 != 0) (result shr 1).inv() else result shr 1

                shift = 0
                result = 0
                do
                {
                    b = encoded[index++].code - 63
                    result = result or ((b and 0x1f) shl shift)
                    shift += 5
                }
                while (b >= 0x20)
                lng += if (result and 1 != 0) (result shr 1).inv() else result shr 1

                // Dividing by 1e5 gives degrees, e.g. 3850000 becomes 38.5.
                out += (lat / 1e5) to (lng / 1e5)
            }
        }
        catch (_: Exception) { /* truncated / malformed route - keep what decoded */ }
        return out
    }
}
