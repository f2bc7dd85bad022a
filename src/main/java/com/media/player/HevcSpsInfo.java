/*
 * Extracts the displayed picture size from an HEVC sequence parameter set NAL unit. parse first
 * checks the two-byte NAL header. It removes emulation-prevention bytes only when the payload
 * contains a 00 00 03 pattern. It then hands a bit reader positioned after the header to
 * parseSpsFields, which skips the profile/tier/level block and the fields before the picture size
 * and then subtracts the conformance window. A read failure yields null.
 */
package com.media.player;

import java.nio.ByteBuffer;

class HevcSpsInfo {
    int width = 0;
    int height = 0;

    private static boolean skipProfileTierLevel(BitReader br,
                                                    int maxSubLayersMinus1)
            throws BitReader.ReadException {
        // Eight slots are enough because the count comes from a 3-bit field, so it is at most 7.
        int[] subLayerProfilePresentFlag = new int[8];
        int[] subLayerLevelPresentFlag = new int[8];

        // The 96 bits are the general profile fields (88 bits) plus general_level_idc (8 bits).
        br.skipBits(96);

        if (maxSubLayersMinus1 != 0) {
            for (int i = 0; i < maxSubLayersMinus1; i++) {
                subLayerProfilePresentFlag[i] = br.readBit();
                subLayerLevelPresentFlag[i] = br.readBit();
            }
            if (maxSubLayersMinus1 > 0) {
                // The sub-layer flag pairs are padded to eight entries; with maxSubLayersMinus1 =
                // 2, (8 - 2) * 2 = 12 reserved bits follow.
                br.skipBits((8 - maxSubLayersMinus1) * 2);
            }
            for (int i = 0; i < maxSubLayersMinus1; i++) {
                if (subLayerProfilePresentFlag[i] != 0) {
                    br.skipBits(88);
                }
                if (subLayerLevelPresentFlag[i] != 0) {
                    br.skipBits(8);
                }
            }
        }
        return true;
    }

    private static HevcSpsInfo parseSpsFields(BitReader bitReader) throws BitReader.ReadException{
        // The first byte holds the VPS id in its top 4 bits, max_sub_layers_minus1 in the next 3
        // bits and the temporal nesting flag in the lowest bit.
        int maxSubLayersMinus1 = (bitReader.readByte() >> 1) & 0x07;
        int chroma_format_idc;
        int pic_width;
        int pic_height;
        int conf_win_left_offset = 0;
        int conf_win_right_offset = 0;
        int conf_win_top_offset = 0;
        int conf_win_bottom_offset = 0;
        int sub_width_c;
        int sub_height_c;

        if (skipProfileTierLevel(bitReader, maxSubLayersMinus1) == false) {
            return null;
        }
        int seqParameterSetId = bitReader.readUe();
        chroma_format_idc = bitReader.readUe();
        if (3 == chroma_format_idc) {
            bitReader.skipBits(1);
        }

        // SubWidthC and SubHeightC are 2 and 2 for 4:2:0 (idc 1), 2 and 1 for 4:2:2 (idc 2), and 1
        // and 1 otherwise.
        sub_width_c = ((1 == chroma_format_idc) ||
                (2 == chroma_format_idc)) ? 2 : 1;
        sub_height_c = (1 == chroma_format_idc) ? 2 : 1;
        pic_width = bitReader.readUe();
        pic_height = bitReader.readUe();
        if (bitReader.readBit() != 0) {
            conf_win_left_offset = bitReader.readUe();
            conf_win_right_offset = bitReader.readUe();
            conf_win_top_offset = bitReader.readUe();
            conf_win_bottom_offset = bitReader.readUe();
        }
        HevcSpsInfo spsInfo = new HevcSpsInfo();
        // Window offsets are in chroma units. For 4:2:0 with a coded height of 1088 and a bottom
        // offset of 4, the height is 1088 - 4*2 = 1080.
        spsInfo.width = pic_width - ((conf_win_left_offset + conf_win_right_offset) * sub_width_c);
        spsInfo.height = pic_height - ((conf_win_top_offset + conf_win_bottom_offset) * sub_height_c);

        return spsInfo;
    }

    static HevcSpsInfo parse(byte[] data, int length) {
        HevcSpsInfo spsInfo = null;

        try {
            BitReader bitReader = new BitReader(data, length);
            int naluHeader1 = bitReader.readByte() & 0xFF;
            int naluHeader2 = bitReader.readByte() & 0x07;
            // The NAL type is bits 1-6 of the first byte, and 33 is the SPS type. The low 3 bits
            // of the second byte (temporal id plus one) must be nonzero.
            int nal_unit_type = (naluHeader1 & 0x7f) >> 1;

            if (naluHeader2 == 0 || nal_unit_type != 33) {
                spsInfo = null;
            } else {
                // The fast path reuses bitReader, which already sits past the two header bytes.
                // Otherwise only the payload after the header is copied and unescaped, and the new
                // reader covers just the shortened length in tmp.position().
                if (SpsInfo.hasNoEmulationBytes(data, 2, length - 2)) {
                    spsInfo = parseSpsFields(bitReader);
                } else {
                    ByteBuffer tmp = ByteBuffer.allocate(length - 2);
                    tmp.put(data, 2, length - 2);
                    SpsInfo.unescapeNal(tmp);
                    BitReader reader = new BitReader(tmp.array(), tmp.position());
                    spsInfo = parseSpsFields(reader);
                }
            }
        } catch (BitReader.ReadException e) {
        }
        return spsInfo;
    }
}
