package com.example.wac_health_connect

import androidx.health.connect.client.records.HeartRateRecord

import io.flutter.plugin.common.MethodChannel

/**
 * 🫀 Speichert alle übergebenen HeartRateRecord in Health Connect.
 *
 * Einheitliches Umsetzungsschema wie bei Steps & Activities:
 * - Client wird geprüft
 * - insertRecords() wird verwendet
 * - Flutter erhält true oder einen Fehler
 */
suspend fun sendHeartRateRecords(
    plugin: WacHealthConnectPlugin,
    records: List<HeartRateRecord>,
    result: MethodChannel.Result
) {
    try {
        // A missing client throws into the catch below, so Flutter receives an error instead of a
        // crash.
        val client = plugin.getHealthConnectClient()
            ?: throw IllegalStateException("HealthConnectClient is not available")

        client.insertRecords(records)

        result.success(true)
    } catch (e: Exception) {
        // The error message may be null when the exception carries none.
        result.error("SEND_HEART_RATE_ERROR", e.message, null)
    }
}
