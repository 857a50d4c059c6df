package com.dynatrace.android.agent

/** Handler of the EventApi; the API carries no message yet (see EventPigeon). */
class EventApiImpl : EventPigeon.EventApi
