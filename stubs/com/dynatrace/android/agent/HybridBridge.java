package com.dynatrace.android.agent;

import com.dynatrace.android.agent.conf.ConfigurationSubscriber;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for the agent's bridge to hybrid (Flutter) plug-ins (the agent is not served). A new
 * subscriber is handed the agent's current configuration at once; the stand-in is configured by
 * nothing, so that configuration is empty.
 */
public final class HybridBridge {
    private static final Set<ConfigurationSubscriber> sSubscribers = new CopyOnWriteArraySet<>();
    private static final Map<String, Object> sConfiguration = Collections.emptyMap();

    private HybridBridge() {
    }

    public static void addConfigurationSubscriber(ConfigurationSubscriber subscriber) {
        if (sSubscribers.add(subscriber)) {
            subscriber.onConfigurationChanged(sConfiguration);
        }
    }

    public static void removeConfigurationSubscriber(ConfigurationSubscriber subscriber) {
        sSubscribers.remove(subscriber);
    }
}
