/*
 * Holds one API preset: a base URL and its available model names.
 */
package com.brarinex.app.ui.screens

internal data class ApiPreset(
    val id: String,
    val label: String,
    val baseUrl: String,
    val models: List<String>,
) {
    /**
     * The first listed model, or an empty string when models is empty.
     */
    val defaultModel: String get() = models.firstOrNull().orEmpty()
}
