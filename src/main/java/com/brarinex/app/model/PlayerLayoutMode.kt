/*
 * Enumerates the eight player screen layouts, including several CD and wave styles.
 */
package com.brarinex.app.model

enum class PlayerLayoutMode {
    ClassicCd,
    Background,
    CdMachine,
    WaveAround,
    WaveOnly,
    RecordCover,
    CoverGradient,
    OtomeGame,
}
