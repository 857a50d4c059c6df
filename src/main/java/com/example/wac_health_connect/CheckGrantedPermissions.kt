package com.example.wac_health_connect

import androidx.health.connect.client.HealthConnectClient

/**
 * 🔐 Überprüft die bereits gewährten Berechtigungen und gibt das Ergebnis an Flutter zurück.
 *
 * Ergebniswerte:
 * - 1 → Alle benötigten Berechtigungen wurden gewährt
 * - 2 → Benötigte Berechtigungen wurden teilweise gewährt
 * - 3 → Keine der benötigten Berechtigungen vorhanden
 */
suspend fun checkGrantedPermissions(
    healthConnectClient: HealthConnectClient,
    plugin: WacHealthConnectPlugin
) {
    val granted = healthConnectClient.permissionController.getGrantedPermissions()

    // ✅ Ergebniscode bestimmen
    val resultValue = when {
        // Checked first, so a full grant wins over the partial case. An empty required set would
        // always give 1.
        granted.containsAll(WacHealthConnectPlugin.REQUIRED_PERMISSIONS) -> 1 // Alle Berechtigungen gewährt
        granted.any { it in WacHealthConnectPlugin.REQUIRED_PERMISSIONS } -> 2 // Teilweise gewährt
        else -> 3 // Keine Berechtigungen vorhanden
    }

    // 📤 An Flutter zurückgeben
    plugin.pendingResult?.success(resultValue)
    // Clearing the pending result stops a later check from answering the same Flutter call twice.
    plugin.pendingResult = null
}
