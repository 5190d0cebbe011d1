/*
 * Holds the channel code as a compile-time constant and one shared instance.
 */
package com.alsazo.analytics;

public final class ChannelConfig {

    public static final ChannelConfig INSTANCE = new ChannelConfig();

    public static final String CHANNEL = "gp";
}
