/*
 * Renders one dropdown item for each label and code pair in RACES. Picking an item stores its code
 * in the shared race state and closes the menu through the shared open flag.
 */
package com.ellavio.aisri.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MenuDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import com.ellavio.aisri.ui.theme.ellavioBlue
import com.ellavio.aisri.ui.theme.ellavioText

// Dropdown entries for the race picker; the selected race is shown bold in blue.
@Composable
internal fun ColumnScope.GoalSetupRaceMenuContent(
    race: MutableState<String>,
    raceMenuOpen: MutableState<Boolean>,
) {
    // Keying remember on the code keeps one click lambda for each entry across recompositions.
    RACES.forEach { (label, code) ->
        val onClick = remember(code) {
            {
                // The code, not the label, is stored, and the item text compares against it to
                // choose the bold blue style.
                race.value = code
                raceMenuOpen.value = false
            }
        }
        DropdownMenuItem(
            text = {
                Text(
                    label,
                    color = if (race.value == code) ellavioBlue else ellavioText,
                    fontWeight = if (race.value == code) FontWeight.Bold else FontWeight.Normal,
                )
            },
            onClick = onClick,
            colors = MenuDefaults.itemColors(),
        )
    }
}
