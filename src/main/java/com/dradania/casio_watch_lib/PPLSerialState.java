package com.dradania.casio_watch_lib;

/**
 * State of a watch's serial as sent to Flutter by PPLAuthenticate; the ordinal crosses the channel.
 */
public enum PPLSerialState {
    Incomplete,
    Failed,
    Success
}
