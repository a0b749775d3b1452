/*
 * Lists three chart styles, each paired with a display label string.
 */
package com.brarinex.app.ui.screens

internal enum class ChartStyle(val label: String) { Bar("柱状"), Line("折线"), Heatmap("时间块") }
