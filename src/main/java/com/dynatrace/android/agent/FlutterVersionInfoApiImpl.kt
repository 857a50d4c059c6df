/*
 * Answers Flutter's version query with a new FlutterVersionInfo, built on each call from the
 * constant VersionInfo.FLUTTER_VERSION.
 */
package com.dynatrace.android.agent

class FlutterVersionInfoApiImpl: FlutterVersionInfoPigeon.FlutterVersionInfoApi {
    override fun getFlutterVersionInfo(): FlutterVersionInfoPigeon.FlutterVersionInfo {
        val result = FlutterVersionInfoPigeon.FlutterVersionInfo.Builder()
            .setFlutterVersion(VersionInfo.FLUTTER_VERSION)
            .build()

        return result
    }
}
