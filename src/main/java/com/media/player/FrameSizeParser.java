/*
 * Reads a bit-packed frame header from data at offset and returns its coded and display sizes, or
 * null when a marker bit or a sync byte does not match. A BitReader.ReadException from short data
 * is caught, and result is returned as it stands at that point.
 */
package com.media.player;

class FrameSizeParser {

    int displayWidth = 0;

    int displayHeight = 0;

    int codedWidth = 0;

    int codedHeight = 0;

    static FrameSizeParser parse(byte[] data, int offset) {
        FrameSizeParser result = null;

        try {
            BitReader reader = new BitReader(data, offset);
            if (reader.readBits(2) == 2) {
                // Profile bits come low bit first, so reading 0 then 1 gives 2.
                int profile = (reader.readBit() | (reader.readBit() << 1));
                if (profile == 3) {
                    reader.skipBits(1);
                }
                if (reader.readBit() == 0) {
                    int frame = reader.readBit();
                    reader.skipBits(2);
                    if (frame == 0) {
                        int[] synCodes = { 0x49, 0x83, 0x42 };
                        for (int i = 0; i < synCodes.length; i++) {
                            int r = reader.readByte();
                            if (synCodes[i] != r) return result;
                        }

                        if (profile >= 2) {
                            reader.skipBits(1);
                        }

                        // Bits skipped before the sizes: when the value is not 7, 1 bit, or 4 for
                        // an odd profile; when it is 7, none, or 1 for an odd profile.
                        if (reader.readBits(3) != 7) {
                            reader.skipBits(1);

                            if ((profile & 1) == 1) {
                                reader.skipBits(3);
                            }
                        } else {
                            if ((profile & 1) == 1) {
                                reader.skipBits(1);
                            }
                        }

                        result = new FrameSizeParser();
                        // Each size is a 16-bit big-endian value plus one, so bytes 0x07 and 0x7F
                        // give 1919 + 1 = 1920. Display size copies the coded size unless the flag
                        // below supplies its own.
                        result.displayWidth = result.codedWidth = (reader.readByte() << 8 | reader.readByte()) + 1;
                        result.displayHeight = result.codedHeight = (reader.readByte() << 8 | reader.readByte()) + 1;

                        // Has display dimensions
                        if (reader.readBit() != 0) {
                            result.displayWidth = (reader.readByte() << 8 | reader.readByte()) + 1;
                            result.displayHeight = (reader.readByte() << 8 | reader.readByte()) + 1;
                        }
                    }
                }
            }
        } catch (BitReader.ReadException e) /* Ignore */ {
        }

        return result;
    }
}
