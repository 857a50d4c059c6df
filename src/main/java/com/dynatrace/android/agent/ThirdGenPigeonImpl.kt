package com.dynatrace.android.agent

/** Handler of the ThirdGenApi; the API carries no message yet (see ThirdGenPigeon). */
class ThirdGenPigeonImpl : ThirdGenPigeon.ThirdGenApi
