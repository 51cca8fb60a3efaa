/*
 * Suspend action that sends the chosen experience level to the API with the given token.
 */
package com.ellavio.aisri.ui.screens

import com.ellavio.aisri.data.api.ApiClient

internal class ExperienceLevelCoroutine(
  private val token: String,
  private val level: String
) : suspend () -> Unit {
  override suspend fun invoke() {
    ApiClient.setExperienceLevel(token, level)
  }
}
