/*
 * A queued video frame whose time AnimatorPlayer compares against its clock.
 */
package com.media.player;

class Sample {
    int outputIndex;
    long presentationTimeMs;
}
