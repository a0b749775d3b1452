package com.brarinex.app.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/** Five stars; tapping the current rating again clears it (null). */
@Composable
fun StarRatingRow(rating: Int?, onRatingChange: (Int?) -> Unit) {
    Row {
        for (i in 1..5) {
            IconButton(onClick = { onRatingChange(if (rating == i) null else i) }) {
                Icon(
                    if (rating != null && i <= rating) Icons.Default.Star else Icons.Default.StarBorder,
                    "$i 星",
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}

/** A rating as text stars, "" when there is none. */
internal fun ratingStars(rating: Int?): String = rating?.let { "★".repeat(it) + "☆".repeat((5 - it).coerceAtLeast(0)) }.orEmpty()
