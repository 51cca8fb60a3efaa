/*
 * A parser that turns a raw calendar body into the days of a fixed year and month.
 */
package com.ellavio.aisri.data.api

internal class CalendarMonthParser(private val year: Int, private val month: Int) : (String) -> List<CalDay> {
    override fun invoke(raw: String) =
        ApiClient.parseCalendar(raw, year, month)


}
