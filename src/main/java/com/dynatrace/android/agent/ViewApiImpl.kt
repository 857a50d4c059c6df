package com.dynatrace.android.agent

/** Handler of the ViewApi; the API carries no message yet (see ViewPigeon). */
class ViewApiImpl : ViewPigeon.ViewApi
