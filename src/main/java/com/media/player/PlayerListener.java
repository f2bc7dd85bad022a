/*
 * Callbacks that renderers use to report decoder state, plus the handler they use.
 */
package com.media.player;

import android.os.Handler;

interface PlayerListener {
    Handler getHandler();
    void onVideoState(PlayerState state);
    void onAudioState(PlayerState state);
}
