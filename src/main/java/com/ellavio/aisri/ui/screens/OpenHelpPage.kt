package com.ellavio.aisri.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope

// Opens the help page in an external browser; failures to start the activity are ignored.
internal class OpenHelpPage(
    private val columnScope: ColumnScope,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        // If no app can handle the intent, the exception is swallowed and the tap does nothing.
        runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example/help"))) }
    }
}
