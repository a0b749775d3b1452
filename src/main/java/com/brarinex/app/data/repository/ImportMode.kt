package com.brarinex.app.data.repository

/** Import strategy: merge with existing data or overwrite it. */
enum class ImportMode { Merge, Overwrite }
