package com.brarinex.app.ui.components

/** Which part of the selection area a pointer is dragging. */
internal enum class DragMode { None, Move, TopLeft, TopRight, BottomLeft, BottomRight }
