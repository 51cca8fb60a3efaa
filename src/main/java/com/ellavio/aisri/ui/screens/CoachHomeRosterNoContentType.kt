/*
 * A content-type function that returns null for every item it is given.
 */
package com.ellavio.aisri.ui.screens

internal object CoachHomeRosterNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
