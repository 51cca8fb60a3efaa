package com.ellavio.aisri.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.ellavio.aisri.data.api.ApiClient
import kotlinx.coroutines.CoroutineScope
import java.io.IOException

/**
 * Deletes the account for [tok]. On success it closes the dialog, shows the
 * server's message and signs out; on failure it puts the error text in
 * [deleteAccountError].
 */
internal class ProfileDeleteAccountTask(
    private val tok: String,
    private val deletingAccount: MutableState<Boolean>,
    private val ctx: Context,
    private val onSignOut: () -> Unit,
    private val showDeleteAccount: MutableState<Boolean>,
    private val deleteAccountError: MutableState<String>,
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        val result = ApiClient.deleteAccount(tok)
        // Cleared before checking the result so the in-progress flag resets on both success and
        // failure.
        deletingAccount.value = false
        result.onSuccess { message ->
            showDeleteAccount.value = false
            Toast.makeText(ctx, message, Toast.LENGTH_LONG).show()
            // Sign-out runs last, after the dialog is closed and the server's message shown.
            onSignOut()
        }
        result.onFailure { t ->
            deleteAccountError.value = when {
                // Checked first so any IOException gets the connection message, whatever its own
                // text.
                t is IOException ->
                    "No connection — check your internet and try again."
                // A null or blank message falls back to generic text, so the else branch only sees
                // non-blank text.
                t.message.isNullOrBlank() ->
                    "Couldn't delete your account — try again."
                else -> t.message!!
            }
        }
    }
}
