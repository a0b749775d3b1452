/*
 * Lists the two choices for what follows a track: pause or auto-advance.
 */
package com.brarinex.app.model

enum class AfterTrackAction {
    Pause,
    AutoNext,
}
