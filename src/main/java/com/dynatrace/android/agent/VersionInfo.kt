/*
 * Holds the compile-time Flutter version string that FlutterVersionInfoApiImpl reports.
 */
package com.dynatrace.android.agent

object VersionInfo {
    const val FLUTTER_VERSION = "3.35.7"
}
