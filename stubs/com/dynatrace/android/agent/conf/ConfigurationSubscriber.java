package com.dynatrace.android.agent.conf;

import java.util.Map;

/** Stand-in for the agent's configuration listener (the agent is not served). */
public interface ConfigurationSubscriber {
    void onConfigurationChanged(Map<String, Object> configuration);
}
