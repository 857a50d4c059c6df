package com.dynatrace.android.agent

/** Handler of the ErrorApi; the API carries no message yet (see ErrorPigeon). */
class ErrorApiImpl : ErrorPigeon.ErrorApi
