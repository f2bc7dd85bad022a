/*
 * Holds a start and a duration counted in timescale ticks per second and converts them to
 * milliseconds, skipping the arithmetic when the scale is already 1000. The no-argument and
 * millisecond constructors use that scale. equals and hashCode compare the three raw fields, so
 * 1000 at scale 1000 and 90000 at scale 90000 are unequal, though both mean one second.
 */
package com.media.player;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

class MediaTimestamp {

    private long startValue;

    private int durationValue;

    private int timescale;

    MediaTimestamp() {
        startValue = 0;
        durationValue = 0;
        timescale = 1000;
    }

    MediaTimestamp(long ms) {
        startValue = ms;
        durationValue = 0;
        timescale = 1000;
    }

    MediaTimestamp(long timestamp, int length, int scale) {
        startValue = timestamp;
        durationValue = length;
        timescale = scale;
    }

    long getStartMs() {
        if (timescale == 1000) {
            return startValue;

        } else {
            // Converted through double and truncated: a start of 45045 at scale 90000 gives 500.5,
            // returned as 500.
            return (long) (((double) startValue / (double) timescale) * 1000);
        }
    }

    long getEndMs() {
        if (timescale == 1000) {
            return startValue + durationValue;

        } else {
            return (long) (((double) (startValue + durationValue) / (double) timescale) * 1000);
        }
    }

    /**
     * The decode time (the start) in milliseconds.
     */
    long getTimestampMs() {
        return getStartMs();
    }

    /**
     * The presentation time (decode time plus composition offset, the end) in milliseconds.
     */
    long getPtsMs() {
        return getEndMs();
    }

    long getEndUs() {
        // Built from whole milliseconds, so any sub-ms part is already lost: an end of 50 ms
        // becomes 50000 µs.
        return TimeUnit.MILLISECONDS.toMicros(getEndMs());
    }

    long getRawEnd() {
        return startValue + (long) durationValue;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        MediaTimestamp that = (MediaTimestamp) obj;

        if (timescale != that.timescale || startValue != that.startValue || durationValue != that.durationValue)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(startValue, durationValue, timescale);
    }
}
