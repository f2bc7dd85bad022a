/*
 * Reads the picture size and one bitstream-restriction value from an H.264 sequence parameter set.
 * parse checks that the NAL type is 7 and removes emulation-prevention bytes when needed. parseSps
 * then walks the SPS syntax through frame cropping and the optional VUI, reading and discarding
 * most fields only to keep the bit position right. The two static escape helpers are also used by
 * HevcSpsInfo. An exception or an out-of-range count yields null.
 */
package com.media.player;

import java.nio.Buffer;
import java.nio.ByteBuffer;

class SpsInfo {
    int width;
    int height;
    /**
     * Stays 0 unless the VUI carries bitstream restriction data.
     */
    int maxRefFrames;
    /**
     * Consumes one scaling list without storing it. A delta is read only while nextScale is
     * nonzero; once it reaches 0 no further deltas are coded, so reading stops.
     */
    private static void skipScalingList(BitReader br, int sizeOfScalingList)
                    throws BitReader.ReadException {
        int lastScale = 8;
        int nextScale = 8;
        int deltaScale;
        for (int j = 0; j < sizeOfScalingList; j++) {
            if (nextScale != 0) {
                deltaScale = br.readSe();
                // Wraps into 0-255, so lastScale 8 with delta -8 gives 0 and ends the list.
                nextScale = (lastScale + deltaScale + 256) % 256;
            }
            lastScale = (nextScale == 0) ? lastScale : nextScale;
            if (nextScale == 0) {
                break;
            }
        }
    }


    /**
     * Removes each 0x03 that follows two zero bytes within [0, position), lowering the position by
     * one per removal. After a removal, i skips ahead so those two zeros are not reused: 00 00 03
     * 00 00 03 01 becomes 00 00 00 00 01.
     */
    public static void unescapeNal(ByteBuffer data) {
        if (data.position() < 3) {
            return;
        }
        // The bound is re-evaluated on each pass because removals shrink the position.
        for (int i = 0; i <= data.position() - 3; i++) {
            if (data.get(i) == 0x00 && data.get(i + 1) == 0x00 && data.get(i + 2) == 0x03) {
                removeByteAt(data, i + 2);
                i++;
            }
        }
    }

    /**
     * An index at or past position is ignored.
     */
    private static void removeByteAt(ByteBuffer data, int index) {
        if (index < data.position()) {
            System.arraycopy(data.array(), index + 1,
                    data.array(), index,
                    data.position() - index - 1);
            ((Buffer) data).position(data.position() - 1);
        }
    }

    /**
     * Skips an HRD parameter block and returns false for a CPB count above 1024, so a corrupt
     * value can't drive a huge loop. The 8 bits are the bit-rate and CPB-size scales. Each CPB
     * entry is two ue values and a flag, and four 5-bit fields end the block.
     */
    private static boolean skipHrdParameters(BitReader br)
            throws BitReader.ReadException {
            int cpb_cnt_minus1 = br.readUe();
            if (cpb_cnt_minus1 > 1024) {
                return false;
            }
            br.skipBits(8);
            for (int i = 0; i <= cpb_cnt_minus1; i++) {
                br.readUe();
                br.readUe();
                br.skipBits(1);
            }
            br.skipBits(5);
            br.skipBits(5);
            br.skipBits(5);
            br.skipBits(5);
        return true;
    }

    /**
     * True when no 00 00 03 sequence starts in buffer[offset, offset+size-3]; fewer than 3 bytes
     * can't hold one.
     */
    public static  boolean hasNoEmulationBytes(byte[] buffer, int offset, int size) {
        if (size < 3) {
            return true;
        }
        for (int i = offset; i <= offset + size - 3; i++) {
            if (buffer[i] == 0x00 && buffer[i + 1] == 0x00 && buffer[i + 2] == 0x03) {
                return false;
            }
        }
        return true;
    }

    static SpsInfo parse(byte[] data, int length) {
        SpsInfo spsInfo = null;
        BitReader bitReader;

        try {
            bitReader = new BitReader(data, length);
            // The low 5 bits are the H.264 NAL type, and 7 is an SPS; other types return null.
            int type = bitReader.readByte() & 0x1f;
            if (type == 7) {
                // The fast path continues with bitReader after the header byte; otherwise the
                // payload alone is copied and unescaped.
                if(SpsInfo.hasNoEmulationBytes(data, 1, length - 1)) {
                    spsInfo = parseSps(bitReader);
                } else {
                    ByteBuffer tmp = ByteBuffer.allocate(length - 1);
                    tmp.put(data, 1, length - 1);
                    SpsInfo.unescapeNal(tmp);
                    BitReader reader = new BitReader(tmp.array(), tmp.position());
                    spsInfo = parseSps(reader);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return spsInfo;
    }

    private static SpsInfo parseSps(BitReader br) {
        SpsInfo spsInfo = null;

        try {
            int profile_idc = br.readByte();

            // The 16 bits are the constraint flags and level_idc.
            br.skipBits(16);
            int seq_parameter_set_id = br.readUe();
            // Only these profiles carry the chroma format, bit depth and scaling matrix fields.
            if (profile_idc == 100 || profile_idc == 110 || profile_idc == 122 ||
                    profile_idc == 244 || profile_idc == 44 || profile_idc == 83 ||
                    profile_idc == 86 || profile_idc == 118 || profile_idc == 128 ||
                    profile_idc == 138 || profile_idc == 144) {
                int chroma_format_idc = br.readUe();
                if (chroma_format_idc == 3) {
                    br.skipBits(1);
                }
                // Reads the luma and chroma bit depths, then skips the lossless bypass flag.
                br.readUe();
                br.readUe();
                br.skipBits(1);
                if (br.readBit() != 0) {
                    // There are eight lists, or twelve for 4:4:4; the first six are 4x4 (16
                    // entries) and the rest are 8x8 (64 entries).
                    for (int i = 0; i < (chroma_format_idc != 3 ? 8 : 12); i++) {
                        if (br.readBit() != 0) {
                            if (i < 6) {
                                skipScalingList(br, 16);
                            } else {
                                skipScalingList(br, 64);
                            }
                        }
                    }
                }
            }
            br.readUe();
            int pic_order_cnt_type = br.readUe();
            if (pic_order_cnt_type == 0) {
                br.readUe();
            } else if (pic_order_cnt_type == 1) {
                br.skipBits(1);
                br.readSe();
                br.readSe();
                int num_ref_frames_in_pic_order_cnt_cycle = br.readUe();
                // Guards against a corrupt count by returning null.
                if (num_ref_frames_in_pic_order_cnt_cycle > 1024) {
                    return spsInfo;
                }
                for (int i = 0; i < num_ref_frames_in_pic_order_cnt_cycle; i++) {
                    br.readSe();
                }
            }

            // The reference frame count and the gaps flag are read but unused.
            br.readUe();
            br.skipBits(1);

            int pic_width_in_mbs_minus1 = br.readUe();
            int pic_height_in_map_units_minus1 = br.readUe();
            int frame_mbs_only_flag = br.readBit();
            // Streams that are not frame-only carry an extra one-bit flag here.
            if (frame_mbs_only_flag == 0) {
                br.skipBits(1);
            }
            br.skipBits(1);

            int frame_crop_left_offset = 0;
            int frame_crop_right_offset = 0;
            int frame_crop_top_offset = 0;
            int frame_crop_bottom_offset = 0;

            if (br.readBit() != 0) {
                frame_crop_left_offset = br.readUe();
                frame_crop_right_offset = br.readUe();
                frame_crop_top_offset = br.readUe();
                frame_crop_bottom_offset = br.readUe();
            }

            // the result is only handed out once the whole SPS has been read
            SpsInfo parsed = new SpsInfo();
            // Crop offsets are multiplied by 2. With width-in-MBs-minus-1 of 119,
            // height-units-minus-1 of 67, frame_mbs_only 1 and a bottom crop of 4, the result is
            // 120*16 = 1920 by 68*16 - 8 = 1080. With frame_mbs_only 0, the uncropped height is
            // doubled.
            parsed.width = (pic_width_in_mbs_minus1 + 1) * 16 - frame_crop_left_offset * 2 - frame_crop_right_offset * 2;
            parsed.height = (2 - frame_mbs_only_flag) * (pic_height_in_map_units_minus1 + 1) * 16 - (frame_crop_top_offset * 2) - (frame_crop_bottom_offset * 2);

            // VUI block: the fields before bitstream restriction are read only to advance the
            // reader.
            if (br.readBit() != 0) {
                if (br.readBit() != 0) {
                    // aspect_ratio_idc 255 is Extended SAR, which is followed by a 16-bit width
                    // and a 16-bit height.
                    if (br.readByte() == 255) {
                        br.skipBits(32);
                    }
                }
                if (br.readBit() != 0) {
                    br.skipBits(1);
                }
                if (br.readBit() != 0) {
                    // Skips the video format and full-range flag, then 24 bits of colour
                    // description.
                    br.skipBits(4);
                    if (br.readBit() != 0) {
                        br.skipBits(24);
                    }
                }
                if (br.readBit() != 0) {
                    br.readUe();
                    br.readUe();
                }
                if (br.readBit() != 0) {
                    // Timing info is two 32-bit values and a fixed-frame-rate flag.
                    br.skipBits(65);
                }
                int nal_hrd_parameters_present_flag = br.readBit();
                if (nal_hrd_parameters_present_flag != 0) {
                    if (!skipHrdParameters(br)) {
                        return spsInfo;
                    }
                }
                int vcl_hrd_parameters_present_flag = br.readBit();
                if (vcl_hrd_parameters_present_flag != 0) {
                    if (!skipHrdParameters(br)) {
                        return spsInfo;
                    }
                }
                // The low-delay flag exists only when an HRD block was present.
                if (nal_hrd_parameters_present_flag != 0 || vcl_hrd_parameters_present_flag != 0) {
                    br.skipBits(1);
                }
                br.skipBits(1);
                // Bitstream restriction is a flag and six ue values; the fifth is kept as
                // maxRefFrames.
                if (br.readBit() != 0) {
                    br.skipBits(1);
                    br.readUe();
                    br.readUe();
                    br.readUe();
                    br.readUe();
                    parsed.maxRefFrames = br.readUe();
                    br.readUe();
                }
            }
            spsInfo = parsed;
        } catch (Exception e) {
            e.printStackTrace();
        }

            return spsInfo;
    }
}
