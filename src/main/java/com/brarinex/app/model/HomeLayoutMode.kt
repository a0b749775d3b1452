/*
 * Picks between two home screen layouts, Shelf or List.
 */
package com.brarinex.app.model

enum class HomeLayoutMode { Shelf, List }
