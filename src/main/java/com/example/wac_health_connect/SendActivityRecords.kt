package com.example.wac_health_connect

import androidx.health.connect.client.records.Record

import io.flutter.plugin.common.MethodChannel

/**
 * 📂 Speichert alle übergebenen Aktivitäts-Records (Trainingseinheiten)
 * in Health Connect – wie StepsRecord und HeartRateRecord.
 *
 * Nutzt `insertRecords()` für alle Einträge gleichzeitig.
 */
suspend fun sendActivityRecords(
    plugin: WacHealthConnectPlugin,
    records: List<Record>,
    result: MethodChannel.Result
) {
    try {
        // A missing client throws into the catch below, so Flutter receives an error.
        val client = plugin.getHealthConnectClient()
            ?: throw IllegalStateException("HealthConnectClient is not available")

        // All records go in one insertRecords call, so any failure reports a single error for the
        // whole list.
        client.insertRecords(records)

        result.success(true)
    } catch (e: Exception) {
        result.error("SEND_ACTIVITY_ERROR", e.message, null)
    }
}
