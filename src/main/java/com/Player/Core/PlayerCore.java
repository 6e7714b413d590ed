package com.Player.Core;

/**
 * The player that owns the decoder: its decode thread runs while ThreadisTrue, waits while IsPausing.
 */
public class PlayerCore {
    public volatile boolean ThreadisTrue;
    public volatile boolean IsPausing;
}
