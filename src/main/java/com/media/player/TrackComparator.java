package com.media.player;

import java.util.Comparator;

/**
 * Orders tracks from the smallest picture to the largest: by width, then height, then bitrate.
 * Audio tracks carry no picture size, so only their bitrate tells them apart.
 */
class TrackComparator implements Comparator<MediaStream> {

    @Override
    public int compare(MediaStream a, MediaStream b) {
        PlayerApi.VideoSize sizeA = a.getVideoSize();
        PlayerApi.VideoSize sizeB = b.getVideoSize();
        if (sizeA.width != sizeB.width) {
            return (sizeA.width < sizeB.width) ? -1 : 1;
        }
        if (sizeA.height != sizeB.height) {
            return (sizeA.height < sizeB.height) ? -1 : 1;
        }
        return (a.bitrate < b.bitrate) ? -1 : ((a.bitrate == b.bitrate) ? 0 : 1);
    }
}
