/*
 * Checks a frame header (at least 10 bytes, byte 0's low bit clear, bytes 3 to 5 matching a fixed
 * sequence) and returns its size and scale fields, or null otherwise.
 */
package com.media.player;

class Vp8FrameHeader {

    int width = 0;

    int height = 0;

    int horizontalScale = 0;

    int verticalScale = 0;

    static Vp8FrameHeader parse(byte[] data, int length) {
        Vp8FrameHeader result = null;

        if (length >= 3) {
            if ((BitReader.toUnsigned(data[0]) & 0x01) == 0) {
                if (length >= 10) {
                    if ((BitReader.toUnsigned(data[3]) == 0x9d)
                            && (BitReader.toUnsigned(data[4]) == 0x01) && (BitReader.toUnsigned(data[5]) == 0x2a)) {

                        int tmp;

                        result = new Vp8FrameHeader();

                        // Each pair is little-endian 16 bits, with the top 2 bits for scale and
                        // the low 14 for size: bytes 0x80 and 0x07 give 0x0780, so width 1920 and
                        // scale 0.
                        tmp = BitReader.toUnsigned(data[6]) | (BitReader.toUnsigned(data[7]) << 8);
                        result.horizontalScale = tmp >> 14;
                        result.width = tmp & 0x3FFF;

                        tmp = BitReader.toUnsigned(data[8]) | (BitReader.toUnsigned(data[9]) << 8);
                        result.verticalScale = tmp >> 14;
                        result.height = tmp & 0x3FFF;
                    }
                }
            }
        }

        return result;
    }
}
