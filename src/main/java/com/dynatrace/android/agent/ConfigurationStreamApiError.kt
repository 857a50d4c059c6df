/*
 * A Throwable that carries an error code plus an optional message and details.
 */
package com.dynatrace.android.agent

class ConfigurationStreamApiError(
    val code: String,
    override val message: String? = null,
    val details: Any? = null
) : Throwable()
