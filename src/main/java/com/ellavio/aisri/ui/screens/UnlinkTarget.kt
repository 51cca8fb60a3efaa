/*
 * Distinguishes unlinking all watches from unlinking one given PairedWatch.
 */
package com.ellavio.aisri.ui.screens

import com.ellavio.aisri.data.api.PairedWatch

internal sealed class UnlinkTarget {
    object All : UnlinkTarget()
    data class One(val watch: PairedWatch) : UnlinkTarget()
}
