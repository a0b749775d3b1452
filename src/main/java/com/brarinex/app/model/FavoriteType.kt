/*
 * Names the four kinds of item that a favorite can point to.
 */
package com.brarinex.app.model

enum class FavoriteType { Subtitle, Clip, Audio, Work }
