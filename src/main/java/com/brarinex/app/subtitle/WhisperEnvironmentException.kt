/*
 * Carries the failing environment Report and uses its message as the exception text.
 */
package com.brarinex.app.subtitle

class WhisperEnvironmentException(
    val report: WhisperEnvironment.Report,
    cause: Throwable? = null,
) : IllegalStateException(report.message(), cause)
