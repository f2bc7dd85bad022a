/*
 * Renderer lifecycle states that are passed to PlayerListener callbacks.
 */
package com.media.player;

/**
 * Decoder state
 */
enum PlayerState {
    READY,
    INITIALIZED,
    STARTED,
    FAILED
}
