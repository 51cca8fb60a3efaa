package com.ellavio.aisri.ui.screens

import kotlin.text.MatchResult

// "mm:ss" match → total seconds (minutes from group 1, seconds from group 2).
internal object PaceTokenParser : (MatchResult) -> Int {
    override fun invoke(match: MatchResult): Int {
        val (m, s) = match.destructured
        // Example: "05:30" gives 5 × 60 + 30 = 330 seconds.
        return m.toInt() * 60 + s.toInt()
    }
}
