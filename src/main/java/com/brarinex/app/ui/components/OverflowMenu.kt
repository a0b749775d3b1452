/*
 * Shows a ⋮ button whose dropdown lists menu entries, with nested groups expanded inline instead
 * of in a second popup. OverflowMenu owns whether the menu is open. MenuEntries calls itself on
 * each open group with the depth raised by one, and passes the same close callback down, so an
 * item at any depth shuts the whole menu.
 */
package com.brarinex.app.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.padding

/** A ⋮ button opening [entries]; a Group opens its children in place, an Item runs and closes. */
@Composable
fun OverflowMenu(entries: List<MenuEntry>, modifier: Modifier = Modifier) {
    // Only the button sets this to true. Choosing an item or dismissing the menu sets it back to
    // false.
    var expanded by remember { mutableStateOf(false) }
    Box(modifier) {
        IconButton(onClick = { expanded = true }) { Icon(Icons.Default.MoreVert, "更多") }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            MenuEntries(entries, depth = 0) { expanded = false }
        }
    }
}

@Composable
private fun MenuEntries(entries: List<MenuEntry>, depth: Int, close: () -> Unit) {
    entries.forEach { entry ->
        when (entry) {
            is MenuEntry.Item -> {
                val color = if (entry.danger) MaterialTheme.colorScheme.error else Color.Unspecified
                DropdownMenuItem(
                    text = { Text(entry.label, color = color) },
                    onClick = { close(); entry.onClick() },
                    modifier = Modifier.padding(start = (depth * 12).dp),
                    leadingIcon = entry.icon?.let { icon -> { Icon(icon, null, tint = if (entry.danger) color else MaterialTheme.colorScheme.onSurface) } },
                    trailingIcon = if (entry.trailingChecked) ({ Icon(Icons.Default.Check, null) }) else null,
                )
            }
            is MenuEntry.Group -> {
                // Each group remembers its own open flag, keyed by its label.
                var open by remember(entry.label) { mutableStateOf(false) }
                DropdownMenuItem(
                    text = { Text(entry.label) },
                    onClick = { open = !open },
                    modifier = Modifier.padding(start = (depth * 12).dp),
                    leadingIcon = entry.icon?.let { icon -> { Icon(icon, null) } },
                    trailingIcon = { Icon(if (open) Icons.Default.ExpandLess else Icons.Default.ExpandMore, null) },
                )
                // Children are drawn directly under their group, one level deeper, sharing the
                // same close callback.
                if (open) MenuEntries(entry.children, depth + 1, close)
            }
        }
    }
}
