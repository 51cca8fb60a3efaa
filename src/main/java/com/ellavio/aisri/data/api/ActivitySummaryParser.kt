/*
 * Parses a raw activity-summary JSON body into an ActivitySummary of day, week and month lists,
 * each built the same way from its own array.
 */
package com.ellavio.aisri.data.api

import org.json.JSONObject

internal object ActivitySummaryParser : (String) -> ActivitySummary {
    override fun invoke(raw: String): ActivitySummary {
            val o = JSONObject(raw)
            val days = buildList {
                val arr = o.optJSONArray("days")
                // A missing array gives an empty list, but any element that is not an object makes
                // getJSONObject throw and fails the whole parse.
                if (arr != null) for (i in 0 until arr.length()) arr.getJSONObject(i).let {
                    // A missing km or time_min reads as 0.0 and a missing count as 0; a missing
                    // date falls back to optString's default.
                    add(SummaryDay(it.optString("date"), it.optDouble("km", 0.0), it.optInt("count"), it.optDouble("time_min", 0.0)))
                }
            }
            val weeks = buildList {
                val arr = o.optJSONArray("weeks")
                if (arr != null) for (i in 0 until arr.length()) arr.getJSONObject(i).let {
                    // The argument order differs from SummaryDay: time_min comes before count
                    // here.
                    add(SummaryWeek(it.optString("week_start"), it.optDouble("km", 0.0), it.optDouble("time_min", 0.0), it.optInt("count")))
                }
            }
            val months = buildList {
                val arr = o.optJSONArray("months")
                if (arr != null) for (i in 0 until arr.length()) arr.getJSONObject(i).let {
                    add(SummaryMonth(it.optString("month"), it.optDouble("km", 0.0), it.optDouble("time_min", 0.0), it.optInt("count")))
                }
            }
            return ActivitySummary(days, weeks, months)
    }
}
