// Stand-in for the Flutter engine's BinaryMessenger (not served by any registry); only the members this project calls.
package io.flutter.plugin.common;

/** Keeps the channels' handlers by channel name, so that a host can find them. */
public interface BinaryMessenger {
    /** A null handler clears the channel's entry. */
    void setMessageHandler(String channel, Object handler);
}
