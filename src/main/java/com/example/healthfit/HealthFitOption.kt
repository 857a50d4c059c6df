/*
 * Pairs one Google Fit data type with an integer permission.
 */
package com.example.healthfit

import com.google.android.gms.fitness.data.DataType

/**
 * Equal pairs compare and hash alike, being a data class.
 */
data class HealthFitOption(
    val dataType: DataType,
    val permission: Int
)
