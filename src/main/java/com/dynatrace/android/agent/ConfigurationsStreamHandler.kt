package com.dynatrace.android.agent

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel

/** Handler for the configurations event stream sent to Flutter. */
abstract class ConfigurationsStreamHandler : PigeonEventChannelWrapper<Map<String, Any>> {
  companion object {
    /** Sets up an instance of `ConfigurationsStreamHandler` to handle messages through the `messenger`. */
    fun register(
        messenger: BinaryMessenger,
        streamHandler: ConfigurationsStreamHandler,
        instanceName: String = ""
    ) {
      // A non-empty instance name is appended after a dot, so several handlers can use separate
      // channels. The empty default keeps the base name.
      var channelName: String = "dev.flutter.pigeon.dynatrace_flutter_plugin.NativeConfigurationStream.configurations"
      if (instanceName.isNotEmpty()) {
        channelName += ".$instanceName"
      }
      val internalStreamHandler = PigeonStreamHandler<Map<String, Any>>(streamHandler)
      EventChannel(messenger, channelName, ConfigurationStreamPigeonPigeonMethodCodec).setStreamHandler(internalStreamHandler)
    }
  }
}
