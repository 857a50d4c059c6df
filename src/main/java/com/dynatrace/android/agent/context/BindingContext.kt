package com.dynatrace.android.agent.context

import io.flutter.embedding.engine.plugins.FlutterPlugin

/** The engine binding that the plug-in was attached with, handed to the APIs that need it. */
class BindingContext(val binding: FlutterPlugin.FlutterPluginBinding)
