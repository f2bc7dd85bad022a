/*
 * Public, mutable playback settings with defaults: audio-and-video mode, 1000 ms start and retry
 * delays, and a 3000 ms legacy timeout; enabled is fixed at true.
 */
package com.media.player;

public class RenderOptions {

    public final boolean enabled = true;

    public PlayerApi.MediaMode mode = PlayerApi.MediaMode.AUDIO_VIDEO;

    public String name;

    public PlayerApi.VideoSize minSize;

    public PlayerApi.VideoSize maxSize;

    public int startDelayMs = 1000;

    public int retryDelayMs = 1000;

    @Deprecated
    public int legacyTimeoutMs = 3000;

    public int maxBuffers;
}
