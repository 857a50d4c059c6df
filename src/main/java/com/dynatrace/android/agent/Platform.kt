package com.dynatrace.android.agent

/** The platform value that the Dart side sends with a call meant for Android. */
const val PLATFORM_ANDROID = 0L

/** True when a call's platform value names Android; calls for another platform are ignored. */
fun Long.isAndroid(): Boolean = this == PLATFORM_ANDROID
