package com.example.wac_health_connect

import androidx.health.connect.client.records.StepsRecord

import io.flutter.plugin.common.MethodChannel

/**
 * 📥 Empfängt eine Liste von StepsRecord und speichert sie in Health Connect.
 *
 * @param plugin Referenz auf das Plugin, um auf `healthConnectClient` zuzugreifen
 * @param records Liste der zu speichernden Schritte
 * @param result Flutter‑MethodChannel.Result zum Rückmelden des Erfolgs
 */
suspend fun sendStepsRecords(
    plugin: WacHealthConnectPlugin,
    records: List<StepsRecord>,
    result: MethodChannel.Result
) {
    try {
        // A missing client throws into the catch below, so Flutter receives an error.
        val client = plugin.getHealthConnectClient()
            ?: throw IllegalStateException("HealthConnectClient is not available")

        // All records go in one insertRecords call. Success is reported as true only after it
        // returns.
        client.insertRecords(records)

        result.success(true)
    } catch (e: Exception) {
        result.error("SEND_STEPS_ERROR", e.message, null)
    }
}
