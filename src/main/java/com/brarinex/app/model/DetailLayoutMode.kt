/*
 * Offers two detail layouts, List or Cd, and DramaWork stores one per work.
 */
package com.brarinex.app.model

enum class DetailLayoutMode { List, Cd }
