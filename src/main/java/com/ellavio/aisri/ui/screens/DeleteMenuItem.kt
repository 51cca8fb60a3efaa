/*
 * Adds a Delete entry to a dropdown menu; tapping it closes the menu and raises the
 * delete-confirmation flag.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun ColumnScope.DeleteMenuItem(menuOpen: MutableState<Boolean>, confirmDelete: MutableState<Boolean>) {
    DropdownMenuItem(
        text = { Text("Delete") },
        onClick = remember {
            {
                menuOpen.value = false
                confirmDelete.value = true
            }
        }
    )
}
