package com.ellavio.aisri.ui.screens

import android.content.Context
import android.widget.Toast

// Gear tracking is not available yet; shows a short hint instead.
internal class ShowGearToast(
    private val ctx: Context,
) : () -> Unit {
    /**
     * Shows only a short toast, with no navigation or state change.
     */
    override fun invoke() {
        Toast.makeText(ctx, "Gear tracking is coming to the app soon", Toast.LENGTH_SHORT).show()
    }
}
