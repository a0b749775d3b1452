/*
 * Period sizes used for listening trends and summary statistics windows.
 */
package com.brarinex.app.data.repository

enum class StatsRange {
    Day,
    Week,
    Month,
    Year,
}
