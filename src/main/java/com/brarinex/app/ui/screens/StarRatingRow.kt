package com.brarinex.app.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/** 1–5 星评分；再点当前星数清除评分（null）。 */
@Composable
fun StarRatingRow(rating: Int?, onRatingChange: (Int?) -> Unit) {
    Row {
        for (n in 1..5) {
            IconButton(onClick = { onRatingChange(if (rating == n) null else n) }) {
                Icon(
                    if (rating != null && n <= rating) Icons.Filled.Star else Icons.Filled.StarBorder,
                    contentDescription = "$n 星",
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        }
    }
}
