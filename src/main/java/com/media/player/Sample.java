package com.media.player;

class Sample {
    int size;
    /**
     * Absolute media time; AnimatorPlayer subtracts firstSampleTime before comparing it with the
     * clock.
     */
    long presentationTimeMs;
}
