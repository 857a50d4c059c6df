package com.dynatrace.android.agent

import com.dynatrace.android.agent.context.BindingContext

/** Handler of the SettingsApi; the API carries no message yet (see SettingsPigeon). */
class SettingsApiImpl(private val context: BindingContext) : SettingsPigeon.SettingsApi
