/*
 * Returns a lambda, kept across recompositions until rootNav changes, that navigates rootNav to
 * the "calendar" route.
 */
package com.ellavio.aisri.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

@Composable
internal fun rememberCalendarNavigator(rootNav: NavHostController): () -> Unit =
    remember(rootNav) { { rootNav.navigate("calendar") } }
